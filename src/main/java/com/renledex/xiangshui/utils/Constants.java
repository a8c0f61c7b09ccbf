/*
 * Builds the app's storage paths under the internal files directory, each ending in "/" so a file
 * name can be appended directly. APP_DIR is evaluated when the class initializes through
 * SleepaceApplication.getInstance(), so this class must not be loaded before that instance exists.
 */
package com.renledex.xiangshui.utils;

import com.renledex.xiangshui.SleepaceApplication;

public class Constants {

    /**
     * 应用文件根目录 (以"/"结尾)
     */
    public static final String APP_DIR = SleepaceApplication.getInstance().getFilesDir().getAbsolutePath() + "/";

    /**
     * 开屏广告图片
     */
    public static final String AD_BITMAP_DIR = APP_DIR + "ad/";

    /**
     * 发现页广告缓存
     */
    public static final String AD_CACHE_DIR = APP_DIR + "adcache/";

    /**
     * 固件下载目录
     */
    public static final String FIRMWARE_DIR = APP_DIR + "firmware/";

    /**
     * 音乐下载目录, 文件名为音乐id
     */
    public static final String MUSIC_DIR = APP_DIR + "music/";

    public static final String SP_KEY_KEEP_ACTIVITY_FRONT = "sp_key_keep_activity_front";
}
