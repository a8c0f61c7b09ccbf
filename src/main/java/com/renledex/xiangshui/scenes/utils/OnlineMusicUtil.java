/*
 * A per-user store of track names keyed by track id. Saving takes a long id and reading takes an
 * int; equal values produce the same key text.
 */
package com.renledex.xiangshui.scenes.utils;

import com.renledex.xiangshui.utils.SPUtils;

/**
 * 保存喜马拉雅单曲的名称(闹钟铃声显示用)
 */
public class OnlineMusicUtil {
    private static final String KEY_MUSIC_NAME = "key_online_music_name_";

    public static void saveMusicName(long trackId, String name) {
        SPUtils.saveWithUserId(KEY_MUSIC_NAME + trackId, name);
    }

    public static String getMusicName(int trackId) {
        return SPUtils.getWithUserId(KEY_MUSIC_NAME + trackId, "");
    }
}
