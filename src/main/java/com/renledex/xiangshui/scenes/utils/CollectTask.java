/*
 * Adds or removes a music collection on the server off the main thread. Each constructor fixes the
 * URL and arguments for one kind of request. doInBackground posts them in a blocking call and
 * counts only a JSON reply with status 0 as success; onPostExecute then wraps that result in a
 * CallbackData for the caller on the main thread. As with any AsyncTask, an instance can run only
 * once.
 */
package com.renledex.xiangshui.scenes.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.scenes.music.Constants;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 收藏或取消收藏喜马拉雅专辑/单曲，结果以CallbackData(status 0成功)交给callback.onDataCallback
 */
public class CollectTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = CollectTask.class.getSimpleName();
    private Context mContext;
    private BaseCallback mCallback;
    private HashMap<String, Object> mArgs = new HashMap<String, Object>();
    private String mUrl;

    /**
     * 收藏：musicType为Constants.MusicType的值
     */
    public CollectTask(Context context, int sceneId, int musicType, long musicId, BaseCallback callback) {
        mContext = context;
        mCallback = callback;
        mUrl = WebUrlConfig.MUSIC_COLLECT_URL;
        mArgs.put("sceneId", sceneId);
        // Adding always targets the CHANNEL_XMLA channel; the caller chooses the type code.
        mArgs.put("channelId", Constants.MusicChannel.CHANNEL_XMLA.getId());
        mArgs.put("musicType", musicType);
        mArgs.put("musicId", musicId);
    }

    /**
     * 取消收藏
     */
    public CollectTask(Context context, long seqid, BaseCallback callback) {
        mContext = context;
        mCallback = callback;
        mUrl = WebUrlConfig.MUSIC_REMOVE_COLLECTION;
        mArgs.put("seqid", seqid);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String res = NetUtils.post(mUrl, mArgs, true);
        LogUtil.log(TAG + " url:" + mUrl + ",args:" + mArgs + ",res:" + res);
        try {
            // An empty reply, a reply without a status (read as -1), or text that is not JSON all
            // count as failure.
            return !TextUtils.isEmpty(res) && new JSONObject(res).optInt("status", -1) == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        CallbackData cd = new CallbackData();
        cd.setStatus(result ? CallbackData.STATUS_OK : CallbackData.STATUS_FAIL);
        // The callback may be null; the result is then dropped.
        if (mCallback != null) {
            mCallback.onDataCallback(cd);
        }
    }
}
