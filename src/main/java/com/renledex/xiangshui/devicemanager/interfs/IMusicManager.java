/*
 * Declares the music-playback contract that a device manager adds on top of IDeviceManager: start,
 * stop, pause, seek, volume, list and play-mode control, mostly driven by a Music argument. It
 * also defines integer codes naming each music operation type.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.Music;

public interface IMusicManager extends IDeviceManager {

    /**
     * Codes are consecutive offsets from one shared base, from plus one to plus twelve, so each
     * stays distinct; musicIsPlaying, musicPlayNext, musicPlayPre and musicDelete have no code
     * here.
     */
    int TYPE_METHOD_MUSIC_START = 0x2328 + 1;
    int TYPE_METHOD_MUSIC_STOP = 0x2328 + 2;
    int TYPE_METHOD_MUSIC_VOLOUME_SET = 0x2328 + 3;
    int TYPE_METHOD_MUSIC_DOWNLOAD = 0x2328 + 4;
    int TYPE_METHOD_MUSIC_PAUSE = 0x2328 + 5;
    int TYPE_METHOD_MUSIC_LIST_GET = 0x2328 + 6;
    int TYPE_METHOD_MUSIC_LIST_SET = 0x2328 + 7;
    int TYPE_METHOD_MUSIC_PLAYMODE_SET = 0x2328 + 8;
    int TYPE_METHOD_MUSIC_OUTPUTTYPE_GET = 0x2328 + 9;
    int TYPE_METHOD_MUSIC_PLAY_STATE_GET = 0x2328 + 10;
    int TYPE_METHOD_MUSIC_SEEK_TO_SET = 0x2328 + 11;
    int TYPE_METHOD_MUSIC_SOUND_SWITCH = 0x2328 + 12;

    void musicStart(Music music);//音乐开始播放

    boolean musicIsPlaying(Music.MusicType musicType);//是否播放音乐

    void musicStop(Music music);

    void musicStop(Music music, boolean isOnPause);

    void musicPlayNext();//播放下一首

    void musicPlayPre();//播放上一首

    void musicVolumeSet(Music music);//音乐音量调节

    void musicDownload(SleepMusic sleepMusic);

    void musicPause(Music music);

    void musicListSet(Music music);

    void musicPlayModeSet(Music music);
    /**
     * Unlike most operations, this one takes no Music argument.
     */
    void musicPlayStateGet();
    void musicSeekTo(Music music);
    void  musicDelete(Music music);
}
