/*
 * Keeps a SeekBar in step with the music stream volume: once regist is called, each volume-changed
 * broadcast rescales the current volume to the bar's range.
 */
package com.renledex.xiangshui.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.widget.SeekBar;

/**
 * 系统媒体音量变化时同步到进度条
 */
public class SystemVolumeChangeReceiver extends BroadcastReceiver {

    private static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

    private Context mContext;
    private SeekBar mSeekBar;
    private AudioManager mAudioManager;

    public SystemVolumeChangeReceiver(Context context, SeekBar seekBar) {
        mContext = context;
        mSeekBar = seekBar;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void regist() {
        mContext.registerReceiver(this, new IntentFilter(ACTION_VOLUME_CHANGED));
    }

    /**
     * Must follow regist on the same context, because unregistering a receiver that is not
     * registered throws.
     */
    public void unRegist() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_VOLUME_CHANGED.equals(intent.getAction())) {
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int cur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (max > 0) {
                // Integer scaling: max 15, current 6 and a bar max of 100 give 6 * 100 / 15 = 40.
                // The max check avoids dividing by zero.
                mSeekBar.setProgress(cur * mSeekBar.getMax() / max);
            }
        }
    }
}
