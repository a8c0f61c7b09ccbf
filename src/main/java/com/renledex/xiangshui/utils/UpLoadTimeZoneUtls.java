/*
 * Sends one GET with no arguments to the time-zone update URL on a pool thread and only logs the
 * reply; callers get no result back.
 */
package com.renledex.xiangshui.utils;

import android.app.Activity;

import com.renledex.xiangshui.utils.configs.WebUrlConfig;

/**
 * 上传手机当前时区 (NetUtils 的请求都带 timezone 参数)
 */
public class UpLoadTimeZoneUtls {

    public UpLoadTimeZoneUtls() {
    }

    public void uploadTimeZone(Activity activity) {
        ThreadUtils.executeNormalTask(new Runnable() {
            @Override
            public void run() {
                String res = NetUtils.get(WebUrlConfig.URL_UPDATE_TIMEZONE, null);
                LogUtil.log("UpLoadTimeZoneUtls uploadTimeZone res:" + res);
            }
        });
    }
}
