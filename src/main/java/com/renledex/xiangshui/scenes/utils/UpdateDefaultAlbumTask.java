/*
 * Uploads the chosen album on a background thread: the album id is fixed when the task is
 * constructed, and doInBackground posts it with a scene id and that scene's helper device type,
 * returning the raw response.
 */
package com.renledex.xiangshui.scenes.utils;

import android.os.AsyncTask;

import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * 把当前助眠设备的默认专辑上传到服务器
 */
public class UpdateDefaultAlbumTask extends AsyncTask<Void, Void, String> {
    private long mAlbumId;

    public UpdateDefaultAlbumTask(long albumId) {
        mAlbumId = albumId;
    }

    @Override
    protected String doInBackground(Void... params) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("albumId", mAlbumId);
        args.put("sceneId", 100);
        // The device type is looked up for the same scene id 100 sent above, so both fields
        // describe one scene.
        args.put("deviceType", SceneUtils.getSleepHelpDeviceType(100));
        String res = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SLEEP_THEME_UPDATE_SELECTED_ALBUM, args, true);
        LogUtil.log("UpdateDefaultAlbumTask albumId:" + mAlbumId + ",res:" + res);
        // The response goes to onPostExecute, which this class does not override, so it is only
        // logged.
        return res;
    }
}
