/*
 * Posts the caller's argument map to the version-upload URL on the task's background thread, then
 * logs the map and the reply on the main thread; the result is used for nothing else.
 */
package com.renledex.xiangshui.utils;

import android.os.AsyncTask;

import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * 上传设备固件版本 (deviceType, deviceId, deviceVersion)
 */
public class UploadDeviceVersionTask extends AsyncTask<Void, Void, String> {

    private HashMap<String, Object> mArgs;

    public UploadDeviceVersionTask(HashMap<String, Object> args) {
        mArgs = args;
    }

    @Override
    protected String doInBackground(Void... params) {
        return NetUtils.post(WebUrlConfig.URL_UPLOAD_VERSION, mArgs);
    }

    @Override
    protected void onPostExecute(String result) {
        LogUtil.log("UploadDeviceVersionTask args:" + mArgs + ",res:" + result);
    }
}
