/*
 * Switches the app between two server sets and remembers the choice. initIp applies the stored
 * value, or URL_ARGS_CHINA when none is stored; changeURLArgs stores a new value and applies it at
 * once. Applying rewrites the static host, web and socket address fields of WebUrlConfig, and any
 * value other than URL_ARGS_OVERSEA selects the domestic set.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

/**
 * 服务器地址切换: 8 国内服务器, 10 海外服务器. 选择保存在 pref "sp_key_url_args".
 */
public class TestModelUtils {

    public static final int URL_ARGS_CHINA = 8;
    public static final int URL_ARGS_OVERSEA = 10;
    private static final String SP_KEY_URL_ARGS = "sp_key_url_args";

    private SharedPreferences mSp;

    public TestModelUtils(Context context) {
        mSp = SleepaceApplication.getInstance().mSp;
    }

    /**
     * 按保存的选择设置服务器地址
     */
    public void initIp() {
        applyURLArgs(mSp.getInt(SP_KEY_URL_ARGS, URL_ARGS_CHINA));
    }

    /**
     * 切换服务器并保存
     */
    public void changeURLArgs(int urlArgs) {
        // Stored with commit before applying, so the choice survives even if the process ends
        // right after.
        mSp.edit().putInt(SP_KEY_URL_ARGS, urlArgs).commit();
        applyURLArgs(urlArgs);
    }

    private void applyURLArgs(int urlArgs) {
        LogUtil.log("TestModelUtils applyURLArgs:" + urlArgs);
        if (urlArgs == URL_ARGS_OVERSEA) {
            WebUrlConfig.SERVER_HOST = WebUrlConfig.SERVER_HOST_OVERSEA;
            WebUrlConfig.HTML5_WEB = WebUrlConfig.HTIM5_WEB_OVERSEA;
            WebUrlConfig.SOCKET_ADRESS = WebUrlConfig.SOCKETADDRESS_OVERSEA;
        } else {
            WebUrlConfig.SERVER_HOST = WebUrlConfig.SERVER_HOST_CHINA;
            WebUrlConfig.HTML5_WEB = WebUrlConfig.HTIM5_WEB_CHINA;
            WebUrlConfig.SOCKET_ADRESS = WebUrlConfig.SOCKETADDRESS_CHINA;
        }
    }
}
