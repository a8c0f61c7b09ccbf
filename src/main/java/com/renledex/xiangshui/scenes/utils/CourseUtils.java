/*
 * Helpers for course music: one checks whether this code knows a course type, and the other
 * rebuilds the last course album from preferences and installs it as the central manager's current
 * sleep-aid music.
 */
package com.renledex.xiangshui.scenes.utils;

import android.content.SharedPreferences;

import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.utils.SPUtils;

/**
 * 课程音乐
 */
public class CourseUtils {

    /**
     * 本版本认识的课程类型为1~5(音乐、H5、图文、视频、外部链接)，其余为新类型
     */
    public static boolean isNewCourseType(int type) {
        // Example: type 3 is known and gives false; 0 or 6 give true.
        return type < 1 || type > 5;
    }

    /**
     * 用课程页保存的最近播放的课程音乐(course_*)作为当前助眠音乐
     */
    public static void setSharedPreferenceCourseMusic(Music cacheMusic, CentralManager centralManager, SharedPreferences sp) {
        int tutoriaId = sp.getInt("course_tutoria_id", 0);
        // The channel id is stored per tutorial, under a key that ends in the tutorial id. With
        // nothing saved, both the tutorial id and the channel id default to 0.
        int channelId = SPUtils.get("key_course_channel_id_" + tutoriaId, 0).intValue();
        Music music = new Music();
        music.musicType = Music.MusicType.SLEEP_HELPER;
        music.musicFrom = Music.MusicFrom.getFromByChannelId(channelId);
        Music.MusicFromConfigAlbum albumConfig = new Music.MusicFromConfigAlbum();
        albumConfig.id = tutoriaId;
        albumConfig.setCurMusicId(sp.getInt("course_music_id", 0));
        albumConfig.curPosition = (short) sp.getInt("course_music_position", 0);
        music.musicFromConfig = albumConfig;
        music.albumName = sp.getString("course_album_name", "");
        music.albumImgUrl = SPUtils.get("key_xmly_album_playerbg_" + tutoriaId, "");
        music.trackImgUrl = SPUtils.get("key_course_player_img_" + tutoriaId, "");
        music.description = SPUtils.get("key_xmly_album_desc_" + tutoriaId, "");
        music.isSleepaceMusic = true;
        music.isCourseXimalaYaMusic = music.isXMLYMusic();
        music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
        // Playback goes to the device only for channel 1001 when hasNox2W or hasNoxSaw is true;
        // every other case plays on the phone.
        music.playWay = channelId == 1001 && (SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw())
                ? Music.PlayWay.DEVICE : Music.PlayWay.PHONE;
        centralManager.setCurSleepAidAlbumMusic(music);
    }
}
