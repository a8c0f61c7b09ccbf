/*
 * Plays audio files on the phone through one Android MediaPlayer, held by a single shared
 * instance. play replaces any current player and prepares it asynchronously; the prepared,
 * completion and error callbacks move mState and report each change to the one listener.
 * musicListSet loads a path list from a Music, and playNext, playPre and track completion walk
 * that list through move, which wraps the index around. Built-in tones are written once as 16 kHz
 * mono 16-bit WAV files and reused afterwards.
 */
package com.renledex.xiangshui.devicemanager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 手机本地音乐播放(MediaPlayer)。内置音乐: 1 为助眠音乐(柔和的 220Hz 起伏音)，2 为闹铃(880Hz 嘀嘀声)，
 * 第一次用到时生成 wav 文件放在应用的 files 目录。
 */
public class MusicPlayer {

    private static final String TAG = MusicPlayer.class.getSimpleName();
    private static final int SAMPLE_RATE = 16000;

    public enum MusicPlayState {
        PLAYING, PREPARE, PAUSE, STOP, INVALID
    }

    public interface OnStateChangeListener {
        void onStateChange(MusicPlayState state);
    }

    private static MusicPlayer sInstance;

    private final Context mContext;
    private OnStateChangeListener mListener;
    private MediaPlayer mPlayer;
    private MusicPlayState mState = MusicPlayState.STOP;
    private boolean mSingleLoop;
    private String mPath;
    private Music mMusic;
    private final List<String> mList = new ArrayList<>();
    private int mIndex;

    private MusicPlayer(Context context) {
        // Prefers the application context, which lives as long as the singleton; the passed
        // context is used only when that is null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized MusicPlayer getsInstance(Context context, OnStateChangeListener listener) {
        if (sInstance == null) {
            sInstance = new MusicPlayer(context);
        }
        // Each call replaces the listener, so only the latest caller hears state changes, and a
        // null listener silences them.
        sInstance.mListener = listener;
        return sInstance;
    }

    public MusicPlayState getPlayState() {
        return mState;
    }

    private void setState(MusicPlayState state) {
        // When called from the synchronized methods, the listener runs while this object's lock is
        // held.
        mState = state;
        if (mListener != null) {
            mListener.onStateChange(state);
        }
    }

    /**
     * 播放文件; singleLoop 为单曲循环，否则播完接着播列表下一首
     */
    public synchronized void play(String path, boolean singleLoop) {
        LogUtil.log(TAG + " play:" + path + ",loop:" + singleLoop);
        mPath = path;
        mSingleLoop = singleLoop;
        // A path found in the current list moves the index to it, so next and previous continue
        // from there; a path outside the list leaves the index as it was.
        int index = mList.indexOf(path);
        if (index >= 0) {
            mIndex = index;
        }
        // The old player is released first, so its late callbacks fail the mp == mPlayer checks
        // below and are ignored.
        releasePlayer();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setLooping(singleLoop);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts only if this is still the current player and no stop or error has moved
                // the state away from PREPARE in the meantime.
                if (mp == mPlayer && mState == MusicPlayState.PREPARE) {
                    mp.start();
                    setState(MusicPlayState.PLAYING);
                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // In single loop the player repeats on its own; otherwise the next list entry
                // starts, or the same path again when the list is empty.
                if (mp == mPlayer && !mSingleLoop) {
                    playNext();
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.logE(TAG + " error:" + what + "," + extra);
                releasePlayer();
                setState(MusicPlayState.INVALID);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and start the next track.
                return true;
            }
        });
        try {
            mPlayer.setDataSource(path);
            // PREPARE is set before prepareAsync so that the prepared callback, which checks for
            // PREPARE, starts playback.
            setState(MusicPlayState.PREPARE);
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            LogUtil.logE(TAG + " play fail:" + e);
            // A bad path or data source leaves no player and the state INVALID; replay can later
            // try mPath again.
            releasePlayer();
            setState(MusicPlayState.INVALID);
        }
    }

    public void playDefaultSleepAidMusic() {
        // Both defaults loop one built-in file and leave the list untouched.
        play(builtIn(1), true);
    }

    public void playDefaultAlarmMusic() {
        play(builtIn(2), true);
    }

    /**
     * 专辑播放列表: 下载好的音乐，第一首为内置音乐时用内置助眠音乐
     */
    public synchronized void musicListSet(Music music) {
        // The list holds file paths rather than SleepMusic objects and skips entries that are not
        // loaded, so its indexes can differ from sleepMusicList: if the second of three entries is
        // not loaded, the third sits at index 1.
        mMusic = music;
        mList.clear();
        List<SleepMusic> list = music.sleepMusicList;
        for (int i = 0; list != null && i < list.size(); i++) {
            SleepMusic sm = list.get(i);
            // Only the first entry can map to the built-in sleep-aid file, and only when isInit is
            // 1; a later entry with isInit 1 is handled like any other.
            if (i == 0 && sm.isInit == 1) {
                mList.add(builtIn(1));
            } else if (sm.isLoaded()) {
                mList.add(Constants.MUSIC_DIR + sm.id);
            }
        }
        // Only an album config sets the loop mode here; any other config keeps the current
        // mSingleLoop.
        if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            mSingleLoop = ((Music.MusicFromConfigAlbum) music.musicFromConfig).playMode
                    == Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE;
        }
        // The current path keeps its place if it is in the new list; otherwise indexOf gives -1
        // and the index becomes 0.
        mIndex = Math.max(0, mList.indexOf(mPath));
    }

    public void playNext() {
        move(1);
    }

    public void playPre() {
        move(-1);
    }

    private synchronized void move(int step) {
        if (mList.isEmpty()) {
            if (mPath != null) {
                play(mPath, mSingleLoop);
            }
            return;
        }
        // Adding the size before the second modulo keeps the index non-negative: with 3 entries,
        // index 0 and step -1 give (-1 % 3 + 3) % 3 = 2, and index 2 with step 1 gives 0.
        mIndex = ((mIndex + step) % mList.size() + mList.size()) % mList.size();
        // curPosition receives the index in this player's list, which counts only the entries
        // musicListSet kept.
        if (mMusic != null && mMusic.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            ((Music.MusicFromConfigAlbum) mMusic.musicFromConfig).curPosition = (short) mIndex;
        }
        play(mList.get(mIndex), mSingleLoop);
    }

    public synchronized void setPlayMode(boolean singleLoop) {
        // Applied to the running player at once, so a track that stops looping will, at its end,
        // trigger completion and move to the next entry.
        mSingleLoop = singleLoop;
        if (mPlayer != null) {
            mPlayer.setLooping(singleLoop);
        }
    }

    /**
     * 跳到第 second 秒
     */
    public synchronized void seekToMusic(int second) {
        // seekTo takes milliseconds, so 90 seconds becomes 90000; calls while preparing, stopped
        // or invalid are ignored.
        if (mPlayer != null && (mState == MusicPlayState.PLAYING || mState == MusicPlayState.PAUSE)) {
            mPlayer.seekTo(second * 1000);
        }
    }

    public synchronized boolean stop() {
        // Returns true when something was playing or still preparing; the state becomes STOP in
        // every case, even if nothing was loaded.
        boolean playing = mState == MusicPlayState.PLAYING || mState == MusicPlayState.PREPARE;
        releasePlayer();
        setState(MusicPlayState.STOP);
        return playing;
    }

    public synchronized boolean pause() {
        // Only a playing track can pause, and the return value tells the caller whether anything
        // changed.
        if (mPlayer != null && mState == MusicPlayState.PLAYING) {
            mPlayer.pause();
            setState(MusicPlayState.PAUSE);
            return true;
        }
        return false;
    }

    /**
     * 暂停的接着播，停止的从头播上一次的音乐
     */
    public synchronized void replay() {
        if (mPlayer != null && mState == MusicPlayState.PAUSE) {
            mPlayer.start();
            setState(MusicPlayState.PLAYING);
        } else if (mPath != null && mState != MusicPlayState.PLAYING && mState != MusicPlayState.PREPARE) {
            play(mPath, mSingleLoop);
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            // The field is cleared before release so it never points at a released player, even if
            // release throws.
            MediaPlayer player = mPlayer;
            mPlayer = null;
            try {
                player.release();
            } catch (RuntimeException e) {
                LogUtil.logE(TAG + " release:" + e);
            }
        }
    }

    /**
     * 内置音乐文件，不存在时生成: 1 为 30 秒 220Hz 正弦音(音量每 5 秒起伏一次)，2 为 10 秒 880Hz 嘀声(响 0.5 秒停 0.5 秒)
     */
    private String builtIn(int id) {
        // The file is built only once per id, and later calls return the existing path; any id
        // other than 1 gets the 10-second beep.
        File file = new File(mContext.getFilesDir(), "builtin_music_" + id + ".wav");
        if (!file.exists()) {
            int seconds = id == 1 ? 30 : 10;
            int samples = SAMPLE_RATE * seconds;
            // Size is the 44-byte header plus 2 bytes per sample: id 1 has 16000 x 30 = 480000
            // samples, 960000 data bytes and a 960044-byte file, while id 2 has 160000 samples and
            // 320044 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size counts everything after its own 8 bytes, which is the 36 remaining
            // header bytes plus the data.
            buffer.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
            // Format chunk of 16 bytes: PCM format 1, one channel, 16000 samples and 32000 bytes
            // per second, 2 bytes per frame, 16 bits per sample.
            buffer.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
            buffer.put("data".getBytes()).putInt(samples * 2);
            for (int i = 0; i < samples; i++) {
                double t = (double) i / SAMPLE_RATE;
                double v;
                if (id == 1) {
                    // The envelope 0.6 + 0.4 sin swings between 0.2 and 1.0 over 5 seconds, so
                    // with the 0.3 factor the peak is 0.3 of full scale, about 9830.
                    v = 0.3 * (0.6 + 0.4 * Math.sin(2 * Math.PI * t / 5)) * Math.sin(2 * Math.PI * 220 * t);
                } else {
                    // The beep sounds in the first half of each second at 0.6 of full scale, about
                    // 19660, and is silent in the second half.
                    v = (t % 1.0) < 0.5 ? 0.6 * Math.sin(2 * Math.PI * 880 * t) : 0;
                }
                buffer.putShort((short) (v * Short.MAX_VALUE));
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(buffer.array());
            } catch (IOException e) {
                LogUtil.logE(TAG + " builtIn:" + e);
                // A failed write deletes the partial file so the next call builds it again; the
                // path is still returned even though no file is there.
                file.delete();
            }
        }
        return file.getAbsolutePath();
    }
}
