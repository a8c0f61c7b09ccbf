/*
 * Lets the user choose the alarm music for a wake-up light device, preview it on the device and
 * set its volume, then hands the chosen Music back to the caller when the screen closes. On init
 * it reads the Music and Device from the intent, builds the views and starts an AsyncTask. That
 * task loads the track list from the server, or falls back to a copy cached in SPUtils. On every
 * resume it registers mCallback with the device manager; device results are posted to mHandler,
 * which hides the loading view and shows error dialogs. Tapping a row previews that track, and
 * dragging the seekbar creates a SendVolumeTask whose stopTask sends the released volume. The
 * shared state in music, selectPos, mIsEnterPreview and the static isNoVoice is read back in
 * finish() to build the result.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.receiver.SystemVolumeChangeReceiver;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class WakeUpLightSelectMusicActivity extends BaseActivity {

    public static final String EXTRA_MUSIC = "music";
    /**
     * Static, so it outlives this activity instance; it is set when the user releases the seekbar
     * at 0, while the stored volume is raised to 1, so the device never receives 0.
     */
    public static boolean isNoVoice;// 是否无声

    /**
     * Message code under which mCallback forwards device data to mHandler, so the UI work in
     * handleMessage runs on the handler's thread.
     */
    private static final int WHAT_DATA_CALLBACK = 0x0311;

    private Device device;//设备类型
    private LayoutInflater inflater;

    private ListView mMusicLv;
    public ImageView mIvVolume;
    private ImageView mIvNone;
    private HeaderView mHeadView;
    private SeekBar mSeekbar;

    /**
     * Index into musicsList of the checked row; after loading it is moved to the track whose id
     * matches the incoming music, and finish() and stopTask read it to pick the id.
     */
    private int selectPos = 0;
    private MusicAdapter mAdapter;
    /**
     * Starts as the Music from the intent but is replaced by a new object on every playMusic call,
     * so the returned result carries the last preview's settings.
     */
    private Music music;
    private INoxManager musicManager;
    private CentralManager centralManager;
    /**
     * Becomes true after the first preview or volume send; it decides whether preview waits 100 ms
     * and whether stopMusic sends a stop.
     */
    private boolean mIsEnterPreview;
    private SystemVolumeChangeReceiver mVolumeReceiver;
    public static final String[] musicIds = {
            "31073",
            "31074",
            "31075",
            "31076",
            "31077",
            "31078",
            "31079"
    };

    private ArrayList<SleepMusic> musicsList = new ArrayList<>();

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wakeuplight_select_music);
        ButterKnife.inject(this);
        inflater = getLayoutInflater();
        // Order matters: initData reads music and mSeekbar, so initIntent and initView must run
        // before it, and the receiver below needs the seekbar built by initView.
        initIntent();
        initView();
        initData();
        initEvent();
        // Registered in onResume and unregistered in onPause, so volume changes are only tracked
        // while the screen is in front.
        mVolumeReceiver=new SystemVolumeChangeReceiver(mContext,mSeekbar);
    }

    private void initEvent() {
        mMusicLv.setOnItemClickListener(itemClickListener);
    }

    private void initIntent() {
        Intent intent = getIntent();
        music = (Music) intent.getSerializableExtra(EXTRA_MUSIC);
        device = (Device) intent.getSerializableExtra("extra_device");//交换设备类型的标识
        LogUtil.e(TAG, "===传递的音乐信息==：" + music + "===设备类型==：" + device);
    }

    private void initManager() {
        //获取音频管理者
        musicManager = (INoxManager) DeviceManager.getManager(this, device);
        centralManager = SceneUtils.getCenteralManager(this, 100);
        // Runs on every onResume: the callback is registered under TAG, and a connection is
        // started only when the state is not already CONNECTED.
        if (musicManager != null) {
            musicManager.registCallBack(mCallback, TAG);
            if (musicManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                musicManager.connectDevice();
            }
        }
    }

    private void unInitManager() {
        // Undoes the registration from initManager so device data stops reaching mHandler once the
        // activity is destroyed.
        musicManager.unRegistCallBack(mCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops queued callback messages so handleMessage does not touch dialogs or the
            // adapter of a destroyed activity.
            mHandler.removeMessages(WHAT_DATA_CALLBACK);
        }
        unInitManager();
        LogUtil.log(TAG + " onDestroy-------------");
    }

    private void initData() {
        mHeaderView.setRightImgVisible(false);
        mAdapter = new MusicAdapter();
        mMusicLv.setAdapter(mAdapter);
        // The volume range is 0 to 21, with 0 meaning silent.
        mSeekbar.setMax(21);
        // While the silent flag is set, a stored volume of 1 is shown as 0; for example voloume 1
        // gives progress 0, but voloume 5 still gives 5.
        if (isNoVoice) {
            mSeekbar.setProgress((music.voloume == 1) ? 0 : music.voloume);
        } else {
            mSeekbar.setProgress(music.voloume);
        }
        // Selection and the list refresh happen later, in the task's onPostExecute.
        new LoadEw201WClockListTask().execute();
    }

    /**
     * 加载本地音乐
     */
    private ArrayList<SleepMusic> loadLocalSleepMusic(short deviceType) {
        // Reads the raw JSON that LoadEw201WClockListTask saved under the same
        // "music_<type>_<language>" key, and parses it with the incoming music's type.
        String lan = Locale.getDefault().getLanguage();
        String musicStr = SPUtils.get("music_" + deviceType + "_" + lan, "");
        return JsonParser.parseMusic(music.musicType, musicStr);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unInitManager in onDestroy rather than in onPause.
        initManager();
        mVolumeReceiver.regist();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVolumeReceiver.unRegist();
    }

    private void initView() {
        mMusicLv = (ListView) findViewById(R.id.select_music_lv_list);
        //声音设置
        mSeekbar = (SeekBar) findViewById(R.id.select_music_sb_volume);
        mSeekbar.setOnSeekBarChangeListener(seekBarChangeListener);
        mIvVolume = (ImageView) findViewById(R.id.select_music_iv_volume);
        mIvNone = (ImageView) findViewById(R.id.select_music_iv_volume_none);
        // 头部布局
        mHeadView = (HeaderView) findViewById(R.id.header);
    }

    private static boolean needBle(short deviceType) {
        boolean result = false;
        // Only device type 11 needs Bluetooth; for it, a row tap first checks that Bluetooth is
        // on.
        if (deviceType == 11) {
            result = true;
        }
        return result;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void finish() {
        LogUtil.log(TAG + " finish-------selectPos:" + selectPos);
        // Also removes the delayed playMusic runnable posted by preview, so no track can start
        // after the stop below.
        mHandler.removeCallbacksAndMessages(null);
        stopMusic();
        mIsEnterPreview = false;
        int progress = mSeekbar.getProgress();
        // The device minimum is 1, so a seekbar at 0 is saved as 1; the silent state is carried
        // separately by isNoVoice.
        if (progress == 0) {
            progress = 1;
        }

        music.voloume = (byte) progress;
        SleepMusic sleepMusic = (SleepMusic) mAdapter.getItem(selectPos);
        // A result is set only when selectPos points at a loaded track; otherwise the caller gets
        // the default cancelled result with no data.
        if (sleepMusic != null) {
            music.musicFromConfig.id = sleepMusic.id;
            Intent intent = new Intent();
            intent.putExtra(EXTRA_MUSIC, music);
            LogUtil.logE(TAG + "   选中位置：" + selectPos + "==music==:" + music);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }


    /**
     * 音乐播放
     */
    private void preview(final int id) {
        LogUtil.e(TAG, "===是否是音乐预览==：" + mIsEnterPreview);
        // The flag is set before the delay, so the first tap plays after 100 ms and any later tap,
        // even during that delay, plays at once.
        if (!mIsEnterPreview) {
            mIsEnterPreview = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playMusic(id);
                }
            }, 100);
        } else {
            playMusic(id);
        }
    }

    /**
     * 播放音乐
     */
    private void playMusic(int id) {

        // Builds a new alarm Music that plays once from a local source with the tapped id,
        // replacing the field that finish() returns.
        music = new Music();
        music.musicType = Music.MusicType.ALARM;
        music.circle = 1;
        music.musicFrom = Music.MusicFrom.LOCAL;
        music.musicFromConfig = music.getMusicFromConfig(id);

        // Progress is at most 21, so the byte cast keeps the value; 0 is raised to 1, as in
        // finish().
        byte tempMusicVolume = (byte) mSeekbar.getProgress();
        if (tempMusicVolume == 0) {
            tempMusicVolume = 1;
        }
        music.voloume = tempMusicVolume;


        LogUtil.e(TAG, "===发送音乐信息==：" + music);
        musicManager.musicStart(music);
    }


    /**
     * 关闭音乐
     */
    private void stopMusic() {
        // Nothing is sent unless a preview or volume send has started playback.
        if (mIsEnterPreview) {
            musicManager.musicStop(music);
        }
    }


    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onDataCallback(CallbackData cd) {
            // Every data callback goes through the handler; connection state changes are ignored
            // here.
            mHandler.obtainMessage(WHAT_DATA_CALLBACK, cd).sendToTarget();
        }

        @Override
        public void onStateChange(IDeviceManager manager, String macId, CONNECTION_STATE state) {
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            LogUtil.logE(TAG + "   点击位置：" + position);

            if (needBle(device.deviceType)) {
                // If Bluetooth is off, the system enable request is shown and the tap is ignored,
                // so selectPos stays the same.
                if (!BluetoothUtil.isBluetoothEnabled()) {
                    Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enabler, 2457);
                    return;
                }
            }

            final SleepMusic sleepMusic = (SleepMusic) mAdapter.getItem(position);
            // getItem returns null for positions outside musicsList, so such taps change nothing.
            if (sleepMusic != null) {
                selectPos = position;
                // This loading view is hidden when a callback of type 9001 arrives in mHandler.
                showLoading();
                //预览
                preview(sleepMusic.id);
                // Redraws the rows so the checkbox follows the new selectPos.
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Exists only during a drag: it is created when the touch starts and cleared when it ends.
        private SendVolumeTask sendVolumeTask;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int volume = seekBar.getProgress();
            // At 0 the muted icon replaces the normal volume icon.
            if (volume == 0) {
                mIvVolume.setVisibility(View.GONE);
                mIvNone.setVisibility(View.VISIBLE);
            } else {
                mIvVolume.setVisibility(View.VISIBLE);
                mIvNone.setVisibility(View.GONE);
            }
            LogUtil.e(TAG, "===stopTask config voloume onStopTrackingTouch ==:" + sendVolumeTask);
            if (sendVolumeTask != null) {
                // stopTask decides whether the released value is sent; clearing the field stops
                // later programmatic changes from feeding a finished task.
                sendVolumeTask.stopTask(volume);
                sendVolumeTask = null;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            sendVolumeTask = new SendVolumeTask();
            sendVolumeTask.start();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only user drags are queued; programmatic setProgress calls, such as the one in
            // initData, are skipped.
            if (fromUser) {
                if (sendVolumeTask != null) {
                    sendVolumeTask.addValue(progress);
                }
            }
        }
    };

    /**
     * Created during field setup on the activity's thread, which is where handleMessage runs.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_DATA_CALLBACK) {
                CallbackData cd = (CallbackData) msg.obj;
                switch (cd.getType()) {
                    // For type 9001 the loading view is hidden and the list redrawn. On failure,
                    // if deviceType is not -1 and the activity is alive, one prompt is shown: the
                    // config-mode tips for error code 12, the Bluetooth enable request if
                    // Bluetooth is off, or else the connect-fail dialog.
                    case 9001:
                        hideLoading();
                        if (!cd.isSuccess() && device.deviceType != -1
                                && ActivityUtil.isActivityAlive(WakeUpLightSelectMusicActivity.this)) {
                            if (cd.getErrorCode() == 12) {
                                // 设备处于配置模式，闹钟无法生效
                                WakeUpLightClockActivity.showConfigModeTips(getString(R.string.alarm_invalid_reminder,
                                        SleepUtil.getDeviceTypeName(device.deviceType)),
                                        WakeUpLightSelectMusicActivity.this);
                            } else if (!BluetoothUtil.isBluetoothEnabled()) {
                                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enabler, 2457);
                            } else {
                                DialogUtil.showConnectFailDialg(device.deviceType, WakeUpLightSelectMusicActivity.this);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                        break;
                    // For type 9003 only the connect-fail dialog is shown, under the same failure
                    // and liveness checks, and the loading view is not touched.
                    case 9003:
                        if (!cd.isSuccess() && device.deviceType != -1
                                && ActivityUtil.isActivityAlive(WakeUpLightSelectMusicActivity.this)) {
                            DialogUtil.showConnectFailDialg(device.deviceType, WakeUpLightSelectMusicActivity.this);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * A worker whose stopTask is called directly from onStopTrackingTouch, so the send below runs
     * on the calling thread while holding mLock.
     */
    public class SendVolumeTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
        boolean sendOver = false;
        byte[] mLock = new byte[0];

        @Override
        public void run() {
        }

        public void stopTask(int volume) {
            // Marks the task finished before the final value is handled.
            sendOver = true;

            synchronized (mLock) {
                LogUtil.e(TAG, "===music.voloume===:" + music.voloume + "===volume==:" + volume);
                // Sends when the released value differs from the current volume, or when the
                // silent flag is set, so a release at 1 after dragging to 0 clears isNoVoice.
                if (music.voloume != volume || isNoVoice) {
                    // Releasing at 0 stores 1 and sets isNoVoice; for example a release at 7
                    // stores 7 and clears the flag.
                    music.voloume = (byte) volume;
                    if (music.voloume == 0) {
                        music.voloume = 1;
                        isNoVoice = true;
                    } else {
                        isNoVoice = false;
                    }
                    // Sends only when selectPos points at a loaded track; mIsEnterPreview is set
                    // so finish() will stop this playback.
                    SleepMusic sleepMusic = (SleepMusic) mAdapter.getItem(selectPos);
                    if (sleepMusic != null) {
                        music.musicFromConfig.id = sleepMusic.id;
                        //调节音量时，发送音乐
                        LogUtil.e(TAG, " stopTask config voloume2:" + (music.voloume) + ",val:" + volume);
                        mIsEnterPreview = true;
                        musicManager.musicStart(music);
                    }
                }
            }
        }

        public void addValue(int volume) {
            values.offer(volume);
        }
    }

    /**
     * Shows musicsList, with a single checked row given by selectPos; item ids are simply the row
     * positions.
     */
    public class MusicAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return musicsList.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= musicsList.size()) {
                return null;
            }
            return musicsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // A new row is inflated when there is no recycled view or it lacks a ViewHolder tag.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(
                        R.layout.item_select_alarm_music, null);
                holder = new ViewHolder();
                holder.mMusicName = (TextView) convertView.findViewById(R.id.music_item_tv_title);
                holder.mIvCheck = (CheckBox) convertView.findViewById(R.id.iv_selected_music);
                holder.mTvMusicSize = (TextView) convertView.findViewById(R.id.music_item_tv_subtitle_size);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // This local variable hides the activity's music field inside getView.
            SleepMusic music = (SleepMusic) getItem(position);
            if (music != null && !TextUtils.isEmpty(music.name)) {
                holder.mMusicName.setText(music.name);
            }
            holder.mTvMusicSize.setText(StringUtil.formatFileSize(music.size));
            // Sets the checkbox both ways, because recycled rows may still be checked.
            if (selectPos == position) {
                holder.mIvCheck.setChecked(true);
            } else {
                holder.mIvCheck.setChecked(false);
            }
            return convertView;
        }


        class ViewHolder {
            TextView mMusicName, mTvMusicSize;
            CheckBox mIvCheck;
        }

    }

    /**
     * Runs the list load off the UI thread; onPreExecute and onPostExecute run on the UI thread
     * and own the loading view and musicsList.
     */
    private class LoadEw201WClockListTask extends AsyncTask<Void, Void, List<SleepMusic>> {

        @Override
        protected void onPreExecute() {
            showLoading();
            musicsList.clear();
        }

        @Override
        protected List<SleepMusic> doInBackground(Void... voids) {
            ArrayList<SleepMusic> musicList;
            String lan = Locale.getDefault().getLanguage();
            // The stored version is per device type and language, and is 0 when nothing has been
            // saved; it is sent with the device type in the request.
            long musicVersion = (long) SPUtils.get("musicVersion_" + device.deviceType + "_" + lan, 0L);
            HashMap<String, Object> args = new HashMap<>();
            args.put("musicVersion", musicVersion);
            args.put("deviceType", device.deviceType);
            LogUtil.eThrowable(TAG, "===当前设备类型==：" + device.deviceType + "==当前版本==：" + musicVersion);
            String str = NetUtils.post(WebUrlConfig.URL_MUSIC_LIST, args);
            LogUtil.eThrowable(TAG, "===服务端获取唤醒灯闹钟音乐信息==：" + str);
            LogUtil.saveLog("music_" + device.deviceType, str);
            musicList = JsonParser.parseMusic(Music.MusicType.ALARM, str);
            // Set to -1 when parsing returns null, so a null or empty result both fall through to
            // the local cache.
            int size = musicList == null ? -1 : musicList.size();
            LogUtil.log(TAG + " download music size1:" + size);
            if (size > 0) {//服务端有数据，存储
                try {
                    // On a JSONException, the version read from preferences is saved again
                    // unchanged.
                    musicVersion = new JSONObject(str).optJSONObject("data").optLong("musicVersion");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //保存音乐
                SPUtils.save("musicVersion_" + device.deviceType + "_" + lan, musicVersion);
                // The raw response is cached under the key that loadLocalSleepMusic reads, for
                // later fallback.
                SPUtils.save("music_" + device.deviceType + "_" + lan, str);

            } else { //服务端没有数据，取本地音乐
                musicList = loadLocalSleepMusic(device.deviceType);
            }

            return musicList;
        }

        @Override
        protected void onPostExecute(List<SleepMusic> musics) {
            super.onPostExecute(musics);
            hideLoading();
            if (musics != null) {
                musicsList.addAll(musics);
            }

            // The loop does not break, so the last track whose id matches wins; if none match,
            // selectPos keeps its earlier value, which is 0 on first load.
            for (int i = 0; i < musicsList.size(); i++) {
                SleepMusic sm = musicsList.get(i);
                if (sm.id == music.musicFromConfig.id) {
                    selectPos = i;
                }
            }
            //如果音乐数据不为空
            if (musics != null && musics.size() > 0) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
