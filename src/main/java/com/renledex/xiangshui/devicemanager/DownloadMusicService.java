/*
 * Bound service that builds alarm ringtone lists off the UI thread. It fetches device music from
 * the server, caches it per device type and language, and resolves collected tracks through the
 * Ximalaya SDK. getMusicList reloads both lists; refreshCollectMusic refetches device music only
 * when none is loaded. Every path of loadCollectMusic ends in setCollectTracks, which replaces
 * mCollectList and broadcasts action_get_music_list_ok. Listeners should therefore read
 * getLoadedList and getCollectList after that broadcast. Both lists are volatile and always
 * replaced whole, never changed in place.
 */
package com.renledex.xiangshui.devicemanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.interfs.IMusicManager;
import com.renledex.xiangshui.scenes.music.Constants;
import com.renledex.xiangshui.scenes.music.vo.Collection;
import com.renledex.xiangshui.scenes.music.vo.DataResponse;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.ThreadUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 闹钟铃声列表: 设备的音乐(URL_MUSIC_LIST, 按版本缓存在 music_<type>_<lan>)和收藏的喜马拉雅单曲，
 * 加载完成后发 action_get_music_list_ok
 */
public class DownloadMusicService extends Service {

    private static final String TAG = DownloadMusicService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();
    /**
     * volatile so a list set by the worker thread is seen by callers on other threads.
     */
    private volatile List<SleepMusic> mLoadedList = new ArrayList<SleepMusic>();
    private volatile ArrayList<SleepMusic> mCollectList = new ArrayList<SleepMusic>();

    public class LocalBinder extends Binder {
        public DownloadMusicService getService() {
            return DownloadMusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public List<SleepMusic> getLoadedList() {
        return mLoadedList;
    }

    /**
     * 收藏的单曲(track 不为空)
     */
    public ArrayList<SleepMusic> getCollectList() {
        return mCollectList;
    }

    /**
     * 后台加载设备音乐和收藏，完成后广播
     */
    public void getMusicList(Context context, final int sceneId, final short deviceType, final Music music) {
        ThreadUtils.executeNormalTask(new Runnable() {
            @Override
            public void run() {
                // Device music is assigned before collections load, so by the time the broadcast
                // is sent both lists are set.
                mLoadedList = loadDeviceMusic(deviceType, music.musicType);
                loadCollectMusic(sceneId);
            }
        });
    }

    /**
     * 收藏变了之后重新加载收藏，完成后广播
     */
    public void refreshCollectMusic(Context context, final Music.MusicType musicType, final short deviceType, final int sceneId) {
        ThreadUtils.executeNormalTask(new Runnable() {
            @Override
            public void run() {
                // An empty list, for example after a failed first load or a phone with nothing
                // downloaded, triggers a new fetch; otherwise the current list is kept.
                if (mLoadedList.isEmpty()) {
                    mLoadedList = loadDeviceMusic(deviceType, musicType);
                }
                loadCollectMusic(sceneId);
            }
        });
    }

    public void downloadMusic(Context context, IMusicManager musicManager, SleepMusic sleepMusic) {
        LogUtil.log(TAG + " downloadMusic:" + sleepMusic);
        if (musicManager != null) {
            musicManager.musicDownload(sleepMusic);
        }
    }

    /**
     * 取设备的音乐，版本没变或请求失败时用本地保存的列表。手机(-1)只列出已下载的
     */
    private List<SleepMusic> loadDeviceMusic(short deviceType, Music.MusicType musicType) {
        String lan = Locale.getDefault().getLanguage();
        // The stored version defaults to 0 when none has been saved for this type and language.
        long musicVersion = SPUtils.get("musicVersion_" + deviceType + "_" + lan, 0L);
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("musicVersion", musicVersion);
        args.put("deviceType", deviceType);
        String str = NetUtils.post(WebUrlConfig.URL_MUSIC_LIST, args);
        List<SleepMusic> list = JsonParser.parseMusic(musicType, str);
        // A non-empty parsed reply is cached together with its version. Otherwise the cached reply
        // for the same type and language is parsed instead.
        if (list != null && list.size() > 0) {
            try {
                // If reading the version fails, the previous version is saved alongside the new
                // body.
                musicVersion = new JSONObject(str).optJSONObject("data").optLong("musicVersion");
            } catch (Exception e) {
                LogUtil.e(TAG, "musicVersion:" + e);
            }
            SPUtils.save("musicVersion_" + deviceType + "_" + lan, musicVersion);
            SPUtils.save("music_" + deviceType + "_" + lan, str);
        } else {
            list = JsonParser.parseMusic(musicType, SPUtils.get("music_" + deviceType + "_" + lan, ""));
        }
        List<SleepMusic> loaded = new ArrayList<SleepMusic>();
        if (list != null) {
            for (SleepMusic sm : list) {
                // The phone (-1) keeps only downloaded entries; other device types keep every
                // entry.
                if (deviceType != -1 || sm.isLoaded()) {
                    loaded.add(sm);
                }
            }
        }
        LogUtil.log(TAG + " loadDeviceMusic type:" + deviceType + ",size:" + loaded.size());
        return loaded;
    }

    /**
     * 取收藏的单曲(喜马拉雅频道)，再向喜马拉雅取曲目
     */
    private void loadCollectMusic(int sceneId) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("channelId", Constants.MusicChannel.CHANNEL_XMLA.getId());
        args.put("musicType", Constants.MusicType.MUSIC_TRACK.getType());
        args.put("sceneId", sceneId);
        String str = NetUtils.get(WebUrlConfig.MUSIC_COLLECTIONS_URL, args);
        List<Collection> collections = null;
        try {
            DataResponse<List<Collection>> result = new Gson().fromJson(str,
                    new TypeToken<DataResponse<List<Collection>>>() {
                    }.getType());
            // Only status 0 yields data; a parse error leaves collections null.
            if (result != null && result.getStatus() == 0) {
                collections = result.getData();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "collections:" + e);
        }
        // With no collections, the list is cleared and the broadcast is still sent.
        if (collections == null || collections.isEmpty()) {
            setCollectTracks(null, null);
            return;
        }
        final List<Collection> collected = collections;
        // Music ids are comma-joined for one batch request, for example "12,34".
        StringBuilder ids = new StringBuilder();
        for (Collection collection : collections) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(collection.getMusicId());
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("ids", ids.toString());
        CommonRequest.getBatchTracks(params, new IDataCallBack<BatchTrackList>() {
            @Override
            public void onSuccess(BatchTrackList result) {
                // collected is captured so matching uses the same collection list that produced
                // the ids.
                setCollectTracks(result == null ? null : result.getTracks(), collected);
            }

            @Override
            public void onError(int code, String message) {
                LogUtil.log(TAG + " getBatchTracks code:" + code + ",msg:" + message);
                setCollectTracks(null, null);
            }
        });
    }

    private void setCollectTracks(List<Track> tracks, List<Collection> collections) {
        ArrayList<SleepMusic> list = new ArrayList<SleepMusic>();
        if (tracks != null) {
            for (Track track : tracks) {
                SleepMusic sm = new SleepMusic();
                // The track's long data id is narrowed to int.
                sm.id = (int) track.getDataId();
                sm.name = track.getTrackTitle();
                sm.track = track;
                // 取消收藏用收藏的 seqid
                for (Collection collection : collections) {
                    // Ids are compared as strings. If several collections share an id, the last
                    // seqid wins; a track with no match keeps the default seqId.
                    if (String.valueOf(track.getDataId()).equals(collection.getMusicId())) {
                        sm.seqId = (int) collection.getSeqid();
                    }
                }
                list.add(sm);
            }
        }
        // The list is replaced before broadcasting so receivers read the new one.
        mCollectList = list;
        sendBroadcast(new Intent("action_get_music_list_ok"));
    }
}
