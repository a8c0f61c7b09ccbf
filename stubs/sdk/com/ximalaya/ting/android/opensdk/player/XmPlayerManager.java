// Stand-in for the Ximalaya open SDK's com.ximalaya.ting.android.opensdk.player.XmPlayerManager (no
// registry serves the SDK). It keeps the play list and hands each track's play_url_64 on to
// Android's MediaPlayer, reporting to its IXmPlayerStatusListeners as the SDK does: onSoundSwitch
// when a track is taken up, onSoundPrepared and onPlayStart when it starts, onPlayPause,
// onPlayStop, onSoundPlayComplete, and onError when MediaPlayer fails. Positions are in ms.
package com.ximalaya.ting.android.opensdk.player;

import android.content.Context;
import android.media.MediaPlayer;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the play list in-process on one MediaPlayer per track: playIndex releases the old player,
 * makes a new one and prepares it asynchronously, and its prepared, completion and error callbacks
 * drive the listeners. Until onPrepared sets mPrepared, position and duration read 0, play() does
 * nothing and seeks wait in mPendingSeek. A failure releases the player, so a later play() starts
 * the current index afresh.
 */
public class XmPlayerManager {
    private static XmPlayerManager sInstance;

    private final List<IXmPlayerStatusListener> mListeners = new ArrayList<IXmPlayerStatusListener>();
    private List<Track> mPlayList = new ArrayList<Track>();
    private int mIndex = -1;
    private XmPlayListControl.PlayMode mPlayMode = XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP;
    private boolean mConnected;
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    /** A seek asked for before the track was prepared, applied once it is; -1 for none. */
    private int mPendingSeek = -1;

    public static synchronized XmPlayerManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new XmPlayerManager();
        }
        return sInstance;
    }

    /** Stands for binding the SDK's player service: from here on the player counts as connected. */
    public void init() {
        // Unlike the SDK, where the service connects later and reports it through a callback,
        // isConnected is true as soon as this returns.
        mConnected = true;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void addPlayerStatusListener(IXmPlayerStatusListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void setPlayMode(XmPlayListControl.PlayMode mode) {
        mPlayMode = mode;
    }

    /** Takes the tracks as the play list and plays the one at index. */
    public void playList(List<Track> list, int index) {
        mPlayList = new ArrayList<Track>(list);
        playIndex(index);
    }

    public void play() {
        if (mPlayer == null) {
            playIndex(mIndex);
        } else if (mPrepared && !mPlayer.isPlaying()) {
            mPlayer.start();
            for (IXmPlayerStatusListener l : mListeners) {
                l.onPlayStart();
            }
        }
    }

    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
            for (IXmPlayerStatusListener l : mListeners) {
                l.onPlayPause();
            }
        }
    }

    public void stop() {
        if (mPlayer != null) {
            release();
            for (IXmPlayerStatusListener l : mListeners) {
                l.onPlayStop();
            }
        }
    }

    public void playPre() {
        if (!mPlayList.isEmpty()) {
            playIndex((mIndex - 1 + mPlayList.size()) % mPlayList.size());
        }
    }

    public void playNext() {
        if (!mPlayList.isEmpty()) {
            playIndex((mIndex + 1) % mPlayList.size());
        }
    }

    public void seekTo(int ms) {
        if (mPlayer != null && mPrepared) {
            mPlayer.seekTo(ms);
        } else {
            mPendingSeek = ms;
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPrepared && mPlayer.isPlaying();
    }

    public int getPlayCurrPositon() {
        return mPlayer != null && mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mPlayer != null && mPrepared ? mPlayer.getDuration() : 0;
    }

    public PlayableModel getCurrSound() {
        return mIndex >= 0 && mIndex < mPlayList.size() ? mPlayList.get(mIndex) : null;
    }

    public int getCurrentIndex() {
        return mIndex;
    }

    public int getPlayListSize() {
        return mPlayList.size();
    }

    public List<Track> getPlayList() {
        return mPlayList;
    }

    public void resetPlayList() {
        stop();
        mPlayList = new ArrayList<Track>();
        mIndex = -1;
    }

    public boolean hasNextSound() {
        return mIndex < mPlayList.size() - 1;
    }

    public boolean hasPreSound() {
        return mIndex > 0;
    }

    private void playIndex(int index) {
        if (index < 0 || index >= mPlayList.size()) {
            return;
        }
        PlayableModel last = getCurrSound();
        release();
        mIndex = index;
        for (IXmPlayerStatusListener l : mListeners) {
            l.onSoundSwitch(last, mPlayList.get(index));
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                for (IXmPlayerStatusListener l : mListeners) {
                    l.onSoundPrepared();
                }
                if (mPendingSeek >= 0) {
                    mp.seekTo(mPendingSeek);
                    mPendingSeek = -1;
                }
                mp.start();
                for (IXmPlayerStatusListener l : mListeners) {
                    l.onPlayStart();
                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                for (IXmPlayerStatusListener l : mListeners) {
                    l.onSoundPlayComplete();
                }
                // Only single loop is handled apart; every other mode, random and plain list
                // included, goes on to the next track and wraps from last to first, where the SDK
                // shuffles in random mode and stops at the end of a plain list.
                if (mPlayMode == XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE_LOOP) {
                    mp.start();
                    for (IXmPlayerStatusListener l : mListeners) {
                        l.onPlayStart();
                    }
                } else {
                    playNext();
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(what, extra);
                return true;
            }
        });
        try {
            mPlayer.setDataSource(mPlayList.get(index).getPlayUrl64());
            mPlayer.prepareAsync();
        } catch (Exception e) {
            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void fail(int what, int extra) {
        release();
        XmPlayerException exception = new XmPlayerException(what, extra);
        for (IXmPlayerStatusListener l : mListeners) {
            l.onError(exception);
        }
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }
}
