/*
 * Static helpers around music playback. They remember and restore the last album picked from SDK
 * album pages, page album tracks from the SDK, switch the Bluetooth play mode of the scene's
 * sleep-aid device, read the system media volume, check whether the device is offline, and keep
 * local copies of the user's collections. The remembered album and track live in shared
 * preferences: saveXiMaLaYaMusicInfo and notifyMusicInfo write those keys, and
 * setPreferenceXiMaLaYaMusic reads them back. getDataFromServer appends each fetched page to the
 * Music's two parallel lists.
 */
package com.renledex.xiangshui.scenes.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.scenes.music.vo.Collection;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 音乐相关：喜马拉雅专辑和收藏、Nox2B蓝牙播放模式、系统音量
 */
public class MusicUtils {
    private static final String TAG = MusicUtils.class.getSimpleName();
    /** 喜马拉雅专辑每页的条数 */
    private static final int PAGE_COUNT = 20;
    private static final String KEY_COLLECTIONS = "key_music_collections";
    private static final String KEY_COLLECTION_ALBUMS = "key_music_collection_albums";
    private static final String KEY_COLLECTION_TRACKS = "key_music_collection_tracks";
    private static final String KEY_XMLY_ALBUM = "ximalaya_album";

    /**
     * 本版本认识的音乐频道：1000/1001喜马拉雅、10000自定义、1000以下的本地频道，其余为新频道
     */
    public static boolean isNewMusicChanelId(int channelId) {
        // Example: 1000, 1001, 10000 and 500 are known and give false; 1002 or 20000 are new and
        // give true.
        return channelId > 1001 && channelId != 10000;
    }

    /**
     * 记下在喜马拉雅专辑页点播的专辑和曲目(开始睡眠时按最近使用恢复)
     */
    public static void saveXiMaLaYaMusicInfo(Album album, int position, Track track, SharedPreferences sp) {
        // commit writes synchronously. The track id is narrowed to an int, and
        // setPreferenceXiMaLaYaMusic later restores it as the current music id.
        sp.edit().putLong("ximalay_music_time_stamp", System.currentTimeMillis())
                .putInt("ximalaya_music_id", (int) track.getDataId())
                .putInt("ximalaya_music_position", position)
                .putString(KEY_XMLY_ALBUM, new Gson().toJson(album))
                .commit();
    }

    /**
     * 用最近点播的喜马拉雅专辑作为当前助眠音乐
     */
    public static void setPreferenceXiMaLaYaMusic(Music cacheMusic, CentralManager centralManager, SharedPreferences sp) {
        Album album = new Gson().fromJson(sp.getString(KEY_XMLY_ALBUM, ""), Album.class);
        // Gson returns null for the empty default, so nothing happens until an album has been
        // saved.
        if (album == null) {
            return;
        }
        // The album also becomes the globally shared current album.
        GlobalInfo.sCurPlayingAlbum = album;
        Music music = new Music();
        music.musicType = Music.MusicType.SLEEP_HELPER;
        music.musicFrom = Music.MusicFrom.XMLY_ALBUM;
        Music.MusicFromConfigAlbum albumConfig = new Music.MusicFromConfigAlbum();
        albumConfig.id = (int) album.getId();
        albumConfig.setCurMusicId(sp.getInt("ximalaya_music_id", -1));
        albumConfig.curPosition = (short) sp.getInt("ximalaya_music_position", 0);
        music.musicFromConfig = albumConfig;
        music.albumName = album.getAlbumTitle();
        music.description = album.getAlbumIntro();
        music.albumImgUrl = album.getCoverUrlLarge();
        music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
        // Plays on the device when hasNox2W or hasNoxSaw is true, otherwise on the phone.
        music.playWay = SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw() ? Music.PlayWay.DEVICE : Music.PlayWay.PHONE;
        centralManager.setCurSleepAidAlbumMusic(music);
    }

    /**
     * 取喜马拉雅专辑的一页(每页20条)，offset为已取的条数
     */
    public static void getAlbumDataFromServer(Context context, long albumId, int offset, IDataCallBack<TrackList> callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("album_id", String.valueOf(albumId));
        // Pages start at 1: offset 0 asks for page 1, and offset 40 for page 3.
        params.put("page", String.valueOf(offset / PAGE_COUNT + 1));
        params.put("count", String.valueOf(PAGE_COUNT));
        CommonRequest.getTracks(params, callBack);
    }

    /**
     * 正在播放的喜马拉雅专辑播到已取的最后一首时，再取下一页加到列表后面
     */
    public static void getDataFromServer(Context context, final Music music) {
        // The offset is the number of tracks already fetched. Each result is appended to
        // sleepMusicList and xmlyTracks together, so the two lists grow in step and in the same
        // order.
        getAlbumDataFromServer(context, music.musicFromConfig.id, music.xmlyTracks.size(), new IDataCallBack<TrackList>() {
            @Override
            public void onSuccess(TrackList trackList) {
                // A null page or a null track list is ignored, and errors are only logged, so the
                // lists simply stop growing.
                if (trackList == null || trackList.getTracks() == null) {
                    return;
                }
                for (Track track : trackList.getTracks()) {
                    SleepMusic sm = new SleepMusic();
                    sm.id = (int) track.getDataId();
                    sm.track = track;
                    sm.name = track.getTrackTitle();
                    music.sleepMusicList.add(sm);
                    music.xmlyTracks.add(track);
                }
            }

            @Override
            public void onError(int code, String message) {
                LogUtil.log(TAG + " getDataFromServer code:" + code + ",msg:" + message);
            }
        });
    }

    /**
     * 喜马拉雅专辑切歌后：记下曲目和位置，并通知界面
     */
    public static void notifyMusicInfo(Context context, Music music, Music.MusicFromConfigAlbum albumConfig) {
        SleepaceApplication.getInstance().mSp.edit().putInt("ximalaya_music_id", albumConfig.getCurMusicId())
                .putInt("ximalaya_music_position", albumConfig.curPosition).commit();
        // The keys written above are the ones setPreferenceXiMaLaYaMusic reads. The broadcast
        // carries only its action, with no extras.
        context.sendBroadcast(new Intent("brocast_ximalaya_music_update"));
    }

    /**
     * 助眠设备为Nox2B时，手机播放音乐需让它打开(或关闭)蓝牙音箱模式
     */
    public static void nox2BluetoothPlayModeCtl(Context context, boolean open, Music music) {
        // Acts only when hasNox2B is true and the music plays on the phone; a null music counts as
        // phone playback.
        if (!SceneUtils.hasNox2B() || (music != null && music.playWay != Music.PlayWay.PHONE)) {
            return;
        }
        // Looks up the device of type 11 and sends the command only if its manager implements
        // INoxManager.
        DeviceManager manager = DeviceManager.getManager(context, SceneUtils.getDevice((short) 11));
        if (manager instanceof INoxManager) {
            ((INoxManager) manager).bluthoothPlayModeControl(open);
        }
    }

    /**
     * 当前系统媒体音量
     */
    public static byte getSystemVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The media stream's current volume index, narrowed to a byte.
        return (byte) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Wi-Fi的助眠设备(Nox1、Nox2W、NoxSA-W)离线时提示并返回true(不能操作)
     */
    public static boolean powerFailureToast(Context context) {
        short type = SceneUtils.getSleepHelpDeviceType(100);
        // A line state of 0 means offline. Sleep-aid types other than these three never trigger
        // the toast.
        if ((DeviceType.isNox1(type) || DeviceType.isNox2W(type) || DeviceType.isNoxSaW(type))
                && GlobalInfo.getsSleepHelperDeviceLineState() == 0) {
            Toast.makeText(context, R.string.device_connect_fail_wifi3, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * 唤醒灯手机播放音乐的提示是否还要显示(用户可选不再显示)
     */
    public static boolean isShowEW201WMusicDialog() {
        return SPUtils.getWithUserId("key_is_show_music_dialog", true);
    }

    /**
     * Keys are per user; when nothing is saved, the "[]" default yields an empty list.
     */
    public static List<Collection> getCollectionLocal(SharedPreferences sp) {
        return new Gson().fromJson(sp.getString(SPUtils.userKey(KEY_COLLECTIONS), "[]"),
                new TypeToken<List<Collection>>() {
                }.getType());
    }

    /**
     * The three save methods overwrite their per-user key with the list's JSON using commit, which
     * writes synchronously.
     */
    public static void saveCollectionLocal(SharedPreferences sp, List<Collection> collections) {
        sp.edit().putString(SPUtils.userKey(KEY_COLLECTIONS), new Gson().toJson(collections)).commit();
    }

    public static void saveCollectionAlbumLocal(SharedPreferences sp, List<Album> albums) {
        sp.edit().putString(SPUtils.userKey(KEY_COLLECTION_ALBUMS), new Gson().toJson(albums)).commit();
    }

    public static void saveCollectionTrackLocal(SharedPreferences sp, List<Track> tracks) {
        sp.edit().putString(SPUtils.userKey(KEY_COLLECTION_TRACKS), new Gson().toJson(tracks)).commit();
    }
}
