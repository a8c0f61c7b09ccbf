/*
 * Fetches the user's collected or recommended music list and turns it into SDK album or track
 * data. Both list calls go through musicList, which issues an asynchronous GET through NetUtils;
 * the parsed reply reaches the caller under reqCode, and the caller must then pass it to
 * musicCollectionsCallBack. That method joins the collected ids and makes one batch request
 * through the SDK's CommonRequest, forwarding the outcome to a MusicDataCallback.
 */
package com.renledex.xiangshui.scenes.music;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.scenes.music.vo.Collection;
import com.renledex.xiangshui.scenes.music.vo.DataResponse;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 音乐收藏列表
 */
public class MusicCommon {

    /**
     * 获取收藏列表，结果在onHttpCallback(reqCode, DataResponse<List<Collection>>)
     */
    public static void musicCollections(Context context, int reqCode, int channelId, int musicType, int sceneId) {
        musicList(context, reqCode, WebUrlConfig.MUSIC_COLLECTIONS_URL, channelId, musicType, sceneId);
    }

    /**
     * 获取推荐列表，回复与收藏列表同样格式
     */
    public static void musicRecommend(Context context, int reqCode, int channelId, int musicType, int sceneId) {
        musicList(context, reqCode, WebUrlConfig.MUSIC_RECOMMEND_URL, channelId, musicType, sceneId);
    }

    private static void musicList(Context context, int reqCode, String url, int channelId, int musicType, int sceneId) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("channelId", channelId);
        args.put("musicType", musicType);
        args.put("sceneId", sceneId);
        // The TypeToken keeps the generic type, so the reply is parsed as
        // DataResponse<List<Collection>>, the shape that musicCollectionsCallBack casts to.
        NetUtils.executGet(context, reqCode, url, args,
                new TypeToken<DataResponse<List<Collection>>>() {
                }.getType(), true);
    }

    /**
     * 把收藏列表换成喜马拉雅的专辑(BatchAlbumList)或单曲(BatchTrackList)；列表为空时结果为null
     */
    @SuppressWarnings("unchecked")
    public static void musicCollectionsCallBack(BaseBean bean, final MusicDataCallback callback) {
        if (bean == null) {
            callback.onError("no data");
            return;
        }
        // The unchecked cast holds only for beans produced by musicList; any other BaseBean type
        // throws ClassCastException here.
        List<Collection> collections = ((DataResponse<List<Collection>>) bean).getData();
        if (collections == null || collections.isEmpty()) {
            // An empty collection list succeeds with null and makes no SDK call, so callbacks must
            // accept a null result.
            callback.onSuccess(null);
            return;
        }
        // Example: the musicIds "12", "34" and "56" become "12,34,56".
        StringBuilder ids = new StringBuilder();
        for (Collection collection : collections) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(collection.getMusicId());
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("ids", ids.toString());
        // The first entry's type chooses an album batch or a track batch for the whole list, so
        // the list is expected to hold one type only.
        if (collections.get(0).getMusicType() == Constants.MusicType.MUSIC_ALBUM.getType()) {
            CommonRequest.getBatch(params, new IDataCallBack<BatchAlbumList>() {
                @Override
                public void onSuccess(BatchAlbumList object) {
                    callback.onSuccess(object);
                }

                @Override
                public void onError(int code, String message) {
                    // The SDK error code is dropped; only its message reaches the callback.
                    callback.onError(message);
                }
            });
        } else {
            CommonRequest.getBatchTracks(params, new IDataCallBack<BatchTrackList>() {
                @Override
                public void onSuccess(BatchTrackList object) {
                    callback.onSuccess(object);
                }

                @Override
                public void onError(int code, String message) {
                    callback.onError(message);
                }
            });
        }
    }
}
