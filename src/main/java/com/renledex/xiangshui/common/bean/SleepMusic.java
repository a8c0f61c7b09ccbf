/*
 * Describes one piece of music and runs music downloads one at a time across the whole process.
 * The static isDowning flag, waitDownList and downedIdList are shared by every instance. download
 * checks and sets isDowning under the class lock, queues the caller when busy, and reports the end
 * result to its listener after clearing the flag. Equality by id lets list lookups treat two
 * instances of the same music as one.
 */
package com.renledex.xiangshui.common.bean;

import android.content.Context;

import com.renledex.xiangshui.common.interfs.IProgressListener;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 音乐. 本地音乐下载到 Constants.MUSIC_DIR, 文件名为音乐id; 同一时间只下载一首, 其余排在 waitDownList 中.
 */
public class SleepMusic implements Serializable {

    private static final String TAG = SleepMusic.class.getSimpleName();

    /**
     * 等待下载的音乐
     */
    public static List<SleepMusic> waitDownList = new ArrayList<SleepMusic>();
    /**
     * 是否正在下载
     */
    public static boolean isDowning;
    /**
     * 已下载的音乐id
     */
    public static List<Integer> downedIdList = new ArrayList<Integer>();

    public int id;
    public int crc32;
    public int isInit; // 1 内置音乐
    public int seqId;
    public int size;
    public int duration;
    /**
     * 下载进度: 100 下载完成, -2 下载失败
     */
    public int loadProgress;
    public String fileUrl;
    public String musicDescribe;
    public String name;
    public String imgUrl;
    /**
     * 喜马拉雅音乐
     */
    public transient Track track;

    public interface ProgressListener {
        void onProgress(SleepMusic music, int progress);
    }

    public boolean isLoaded() {
        // Built-in music (isInit 1) counts as loaded without touching the file system.
        return isInit == 1 || isLoaded(id);
    }

    public static boolean isLoaded(int id) {
        if (downedIdList.contains(id)) {
            return true;
        }
        // A file named by the id under the music directory counts as downloaded, and the id is
        // cached so later calls skip the file check.
        if (new File(Constants.MUSIC_DIR + id).exists()) {
            downedIdList.add(id);
            return true;
        }
        return false;
    }

    public boolean isWaiting4Load() {
        // Matches by id through equals, so another instance with the same id counts as waiting.
        return waitDownList.contains(this);
    }

    public void saveLoaded() {
        loadProgress = 100;
        if (!downedIdList.contains(id)) {
            downedIdList.add(id);
        }
    }

    /**
     * 下载音乐(阻塞). 已有下载在进行时加入等待列表, 由下载完成的回调继续下载.
     */
    public void download(Context context, final ProgressListener listener) {
        synchronized (SleepMusic.class) {
            if (isDowning) {
                if (!waitDownList.contains(this)) {
                    waitDownList.add(this);
                }
                return;
            }
            isDowning = true;
            waitDownList.remove(this);
        }
        // The lock is released before the network call, so other callers can queue while this
        // blocking download runs; result stays 100 unless the download throws, and then becomes
        // -2.
        int result = 100;
        try {
            NetUtils.downloadFile(fileUrl, String.valueOf(id), Constants.MUSIC_DIR, new IProgressListener() {
                @Override
                public void onProgressChanged(int progress) {
                    // The final 100 is held back here and sent once below, after isDowning is
                    // cleared.
                    if (progress < 100) {
                        listener.onProgress(SleepMusic.this, progress);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, "download fail:" + fileUrl + "," + e);
            result = -2;
        }
        synchronized (SleepMusic.class) {
            isDowning = false;
        }
        listener.onProgress(this, result);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SleepMusic)) {
            return false;
        }
        return id == ((SleepMusic) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "SleepMusic{id=" + id + ", name='" + name + "', isInit=" + isInit + ", loadProgress=" + loadProgress + "}";
    }
}
