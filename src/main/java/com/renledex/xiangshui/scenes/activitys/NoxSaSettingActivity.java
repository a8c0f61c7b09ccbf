/*
 * Lets the user tune a sleep-aid device's light colour, light brightness and aromatherapy speed
 * while watching its connection state, then hands the edited SleepSceneConfig back to the caller.
 * The config arrives as the "extra_sleepaid_config" intent extra, its light part is edited in
 * place, and goBack returns the whole object under the same key. Seek-bar drags stream values to
 * the device through a short-lived SendValueTask thread. Connection events from CentralManager
 * and, for device type 23, network broadcasts become myHander messages that redraw the status
 * banner through setView. A 20 second timer, posted whenever the connecting view is shown, replays
 * a DISCONNECT and retries if no connection has been made.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2BManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class NoxSaSettingActivity extends BaseNetActivity {

    /**
     * Obtained in init from SceneUtils with argument 100. mCallback is registered on it only
     * between onResume and onPause, so state events that arrive while the screen is paused are not
     * seen.
     */
    private CentralManager centralManager;

    /**
     * Banner area that setView fills with one status view at a time; it is emptied before each new
     * view and hidden on connect.
     */
    private FrameLayout mStatusContainer;
    private SeekBar sbLightColor;
    private SeekBar sbLightBrightness;
    /**
     * Pair of brightness icons; seekBarVisible always shows exactly one of them.
     */
    private ImageView mBrightness, mNoBrightness;
    private RadioGroup rgAromaSpeed;
    private RadioButton rbFast;
    private RadioButton rbNormal;
    private RadioButton rbSlow;
    /**
     * Same object as sleepAidConfig.light, so edits here are part of the config goBack returns.
     * Its g byte holds the colour that getProgressFromColor and getColorFromProgress map to and
     * from the seek bar.
     */
    private NoxLight lightConfig;
    private SleepSceneConfig sleepAidConfig;
    /**
     * Read once in initUI. Type 23 decides whether the network receiver is registered and
     * unregistered, and types 23 and 24 choose the texts in initDisConnectView.
     */
    private short deviceType;
    /**
     * Green value shown at progress 0; progress 100 maps to 0, so the colour bar runs from 120
     * down to 0.
     */
    private static final int START_G = 120;
    private static final int END_G = 0;

    private RotateAnimation animation;
    /**
     * These codes double as Message.what values for myHander and as the status argument to
     * setView, so each must stay distinct.
     */
    private static final int STATUS_CONNECTED = 0;
    private static final int STATUS_DISCONNECTED = 1;
    private static final int STATUS_CONNECTING = 2;
    private static final int STATUS_BLE_UNCONNECT = 3;
    public static final int STATUS_CONTAINER_HIDE = 4;
    private static final int STATUS_WIFI_UNCONNECT = 7;
    //网络未连接
    private static final int STATUS_NO_NETWORK = 8;

    /**
     * When false, the connecting and disconnected banners are not added and the container is
     * hidden instead.
     */
    private boolean SHOW_STATUS = true;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_noxsa_setting);
        ButterKnife.inject(this);
        centralManager = SceneUtils.getCenteralManager(this, 100);
        findView();
        initListener();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered under TAG; onPause removes it, so connection events only update the UI while
        // the screen is in front.
        centralManager.registCallBack(mCallback, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        centralManager.unRegistCallBack(mCallback);
    }

    private void findView() {
        mStatusContainer = (FrameLayout) findViewById(R.id.lightset_top_set);
        sbLightColor = (SeekBar) findViewById(R.id.sb_light_color);
        sbLightBrightness = (SeekBar) findViewById(R.id.sb_brightness_progress);
        rgAromaSpeed = (RadioGroup) findViewById(R.id.rg_light_flavour_speed);
        rbFast = (RadioButton) findViewById(R.id.rb_fast);
        rbNormal = (RadioButton) findViewById(R.id.rb_normal);
        rbSlow = (RadioButton) findViewById(R.id.rb_slow);
        mBrightness = (ImageView) findViewById(R.id.iv_brightness);
        mNoBrightness = (ImageView) findViewById(R.id.iv_brightness_0);
    }

    private void initListener() {
        mHeaderView.setLeftListener(clickLeftListener);
        sbLightColor.setOnSeekBarChangeListener(seekBarChangeListener);
        sbLightBrightness.setOnSeekBarChangeListener(seekBarChangeListener);
        rgAromaSpeed.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    private void initUI() {
        deviceType = SceneUtils.getSleepHelpDeviceType(100);
        // Precondition: the caller must supply a SleepSceneConfig under this key, since its light
        // field is read right away.
        sleepAidConfig = (SleepSceneConfig) getIntent()
                .getSerializableExtra("extra_sleepaid_config");
        lightConfig = sleepAidConfig.light;
        // Set before any light command is sent, so each command from this screen carries SLEEPAID
        // mode.
        lightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.SLEEPAID;
        //普通动画
        animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn every 200 ms, repeated without end and at constant speed because of the
        // linear interpolator. initSearchView and initConnecting start it on the loading image.
        animation.setDuration(200);
        animation.setRepeatCount(Animation.INFINITE);
        LinearInterpolator lir = new LinearInterpolator();
        animation.setInterpolator(lir);
        // setProgress here reports fromUser as false, so the seek-bar listener sends nothing. For
        // example, a stored g of 60 shows as progress 50.
        sbLightColor.setProgress(getProgressFromColor());
        sbLightBrightness.setProgress(lightConfig.brightness);
        // A null speed leaves all three buttons unchecked and sends no aroma command.
        if (null != sleepAidConfig.aromatherapySpeed) {
            if (sleepAidConfig.aromatherapySpeed == INoxManager.AromatherapySpeed.FAST) {
                rbFast.setChecked(true);
            } else if (sleepAidConfig.aromatherapySpeed == INoxManager.AromatherapySpeed.COMMON) {
                rbNormal.setChecked(true);
            } else if (sleepAidConfig.aromatherapySpeed == INoxManager.AromatherapySpeed.SLOW) {
                rbSlow.setChecked(true);
            }
        }
        // Only device type 23 listens for Wi-Fi and connectivity broadcasts. onDestroy unregisters
        // under the same test, so the two checks must change together.
        if (deviceType == 23) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(wifiStateReceiver, intentFilter);
            // Shows the no-network banner at once instead of waiting for the first broadcast.
            if (!NetUtils.isNetworkConnected(mContext)) {
                myHander.sendEmptyMessage(STATUS_NO_NETWORK);
            }
        }
        LogUtil.log(TAG + " initUI centralManager:" + centralManager);
        // When already connected, the banner is hidden and the light is switched on with the
        // loaded settings. Otherwise connectDevice may start a connection, and mCallback updates
        // the banner as the state changes.
        if (centralManager.isConnected()) {
            setView(STATUS_CONNECTED);
            ((INoxManager) centralManager.getSleepAidManager()).lightOpen(lightConfig);
        } else {
            connectDevice();
        }
    }

    /**
     * Stores the chosen speed into sleepAidConfig and sends it straight away with COMMON control
     * mode. An id outside the three buttons leaves the speed unchanged but still resends it.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rb_fast) {
                sleepAidConfig.aromatherapySpeed = INoxManager.AromatherapySpeed.FAST;
            } else if (checkedId == R.id.rb_normal) {
                sleepAidConfig.aromatherapySpeed = INoxManager.AromatherapySpeed.COMMON;
            } else if (checkedId == R.id.rb_slow) {
                sleepAidConfig.aromatherapySpeed = INoxManager.AromatherapySpeed.SLOW;
            }
            LogUtil.log(TAG + " aroma changed:" + sleepAidConfig.aromatherapySpeed);
            INoxManager noxManager = (INoxManager) centralManager.getSleepAidManager();
            noxManager.aromatherapyStart(
                    INoxManager.SleepAidCtrlMode.COMMON, sleepAidConfig.aromatherapySpeed);
        }
    };

    /**
     * Shared by both seek bars: a touch starts a SendValueTask, each user move queues a value, and
     * release stops the task and sends the final value.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // Task for the current drag only; it is replaced at each touch start and is null until the
        // first one.
        private SendValueTask sendBrightnessTask;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (seekBar == sbLightColor) {
                } else if (seekBar == sbLightBrightness) {
                    // Brightness never goes below 1, so 0 on the bar is sent as 1, which
                    // seekBarVisible shows with the no-brightness icon.
                    if (progress == 0) {
                        progress = 1;
                    }
                }
                seekBarVisible(progress);
                // A move that arrives before any task exists only updates the icons.
                if (null != sendBrightnessTask) {
                    sendBrightnessTask.addValue(progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // True selects colour mode for the new task, false selects brightness.
            boolean colorOrBrightness = seekBar == sbLightColor ? true : false;
            sendBrightnessTask = new SendValueTask(colorOrBrightness);
            sendBrightnessTask.start();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            if (seekBar == sbLightColor) {
            } else if (seekBar == sbLightBrightness) {
                // Applies the same floor of 1 as during the drag, so the final value matches what
                // was streamed.
                if (progress == 0) {
                    progress = 1;
                }
            }
            // Sets the stop flag and sends this value unless lightConfig already holds it.
            sendBrightnessTask.stopTask(progress);
        }
    };

    /**
     * Worker that drains queued seek-bar values to the device during one drag, so the sends made
     * while dragging run off the UI thread. Each queued value is sent in order and passes are 50
     * ms apart, so a fast drag is replayed behind the finger rather than skipped.
     */
    public class SendValueTask extends Thread {
        LinkedBlockingQueue<Integer> values;
        boolean colorOrBrightness;
        /**
         * Written by stopTask on the UI thread and read by the loop; volatile makes the change
         * visible without holding the lock.
         */
        volatile boolean sendOver;
        /**
         * Taken from centralManager when the task is built and used for every send of this drag.
         */
        INoxManager noxManager;

        /**
         * 是否颜色变化
         *
         * @param colorOrBrightness
         */
        SendValueTask(boolean colorOrBrightness) {
            values = new LinkedBlockingQueue<>();
            sendOver = false;
            noxManager = (INoxManager) centralManager.getSleepAidManager();
            this.colorOrBrightness = colorOrBrightness;
        }

        @Override
        public void run() {
            // Waits 100 ms before the first poll.
            SystemClock.sleep(100);
            while (!sendOver) {
                Integer value = values.poll();
                if (null != value && !sendOver) {
                    synchronized (TAG) {
                        // sendOver is tested again inside the lock because stopTask may have set
                        // it while this thread waited. Without that test, a stale queued value
                        // could reach the device after the final one. Both sides lock the same
                        // object, so the two sends never interleave on lightConfig.
                        if (sendOver) {
                            break;
                        }
                        int val = value;
                        if (colorOrBrightness) {
                            // Worked example: progress 25 gives 120 - round(30) = 90 as the new g.
                            lightConfig.g = getColorFromProgress(val);
                            noxManager.lightColorSet(lightConfig);
                        } else {
                            // Cast to byte; the listener has already raised 0 to at least 1.
                            lightConfig.brightness = (byte) val;
                            noxManager.lightBrightness(lightConfig);
                        }
                    }
                }
                // Sleeps 50 ms per pass whether or not a value was sent, which caps sending at
                // about 20 values a second.
                SystemClock.sleep(50);
            }
        }

        /**
         * Called on release: stops the loop, then sends the final progress only if it differs from
         * what lightConfig holds. Colours are compared in progress units and brightness as raw
         * values. For example, a colour release at 50 with g already 60 sends nothing, since 60
         * maps back to 50.
         */
        public void stopTask(int progress) {
            sendOver = true;
            synchronized (TAG) {
                if (colorOrBrightness) {
                    int val = getProgressFromColor();
                    if (val != progress) {
                        lightConfig.g = getColorFromProgress(progress);
                        noxManager.lightColorSet(lightConfig);
                    }
                } else {
                    if (lightConfig.brightness != progress) {
                        lightConfig.brightness = (byte) progress;
                        noxManager.lightBrightness(lightConfig);
                    }
                }
            }
        }

        /**
         * Non-blocking offer; the queue is unbounded, so values are never dropped.
         */
        public void addValue(int brightness) {
            values.offer(brightness);
        }
    }

    /**
     * Turns CentralManager events into myHander messages, and the handler then redraws the banner
     * on the thread that created it.
     */
    private BaseCallback mCallback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager deviceManager, String sender,
                                  CONNECTION_STATE state) {
            // Network checks come first: when SceneUtils.hasNoxSaw() holds, a missing Wi-Fi or
            // network connection is shown whatever connection state the device reports.
            if (SceneUtils.hasNoxSaw() && !NetUtils.isWifiConnected(mContext)) {
                myHander.sendEmptyMessage(STATUS_WIFI_UNCONNECT);
            } else if (SceneUtils.hasNoxSaw() && !NetUtils.isNetworkConnected(mContext)) {
                myHander.sendEmptyMessage(STATUS_NO_NETWORK);
            } else if (state == CONNECTION_STATE.DISCONNECT) {
                // State banners are shown only for an INoxManager when SceneUtils.hasNox() holds;
                // other managers are ignored.
                if (SceneUtils.hasNox() && deviceManager instanceof INoxManager) {
                    myHander.sendEmptyMessage(STATUS_DISCONNECTED);
                }
            } else if (state == CONNECTION_STATE.CONNECTING) {
                if (SceneUtils.hasNox() && deviceManager instanceof INoxManager) {
                    myHander.sendEmptyMessage(STATUS_CONNECTING);
                }
            } else if (state == CONNECTION_STATE.CONNECTED) {
                if (SceneUtils.hasNox() && deviceManager instanceof INoxManager) {
                    // On connect, preview is called with 0x01, 0, 0, then lightConfig is sent,
                    // then the banner is hidden. The 100 ms sleep between the two commands blocks
                    // the thread delivering this callback.
                    LogUtil.log(TAG + " mCallback onStateChange connect---------" + deviceManager);
                    ((INoxManager) centralManager.getSleepAidManager())
                            .preview((byte) 0x01, (byte) 0, (byte) 0);
                    SystemClock.sleep(100);
                    ((INoxManager) centralManager.getSleepAidManager()).lightOpen(lightConfig);
                    myHander.sendEmptyMessage(STATUS_CONNECTED);
                }
            }
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {
            // Only the default branch logs. Types 7, 65 and 10008 are dropped, and 1025 reads its
            // result as a Byte in the Nox1 and Nox2W cases without acting on it.
            switch (callbackData.getType()) {
                case 7:
                    break;
                case 65:
                    break;
                case 10008:
                    break;
                case 1025:
                    if (SceneUtils.hasNox1() || SceneUtils.hasNox2W()) {
                        byte line;
                        short dType = callbackData.getDeviceType();
                        line = (Byte) callbackData.getResult();
                        if (deviceType == dType
                                && callbackData.isSuccess() && line == 1) {
                        }
                    }
                    break;
                default:
                    LogUtil.log(TAG + " onDataCallback cd:" + callbackData);
                    break;
            }
        }
    };


    /**
     * Created during activity construction on the main thread, so messages from device callbacks
     * and the receiver run setView there.
     */
    private Handler myHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATUS_CONNECTED:
                    setView(STATUS_CONNECTED);
                    break;
                case STATUS_DISCONNECTED:
                    setView(STATUS_DISCONNECTED);
                    break;
                case STATUS_CONNECTING:
                    setView(STATUS_CONNECTING);
                    break;
                case STATUS_BLE_UNCONNECT:
                    setView(STATUS_BLE_UNCONNECT);
                    break;
                case STATUS_WIFI_UNCONNECT:
                    setView(STATUS_WIFI_UNCONNECT);
                    break;
                case STATUS_NO_NETWORK:
                    setView(msg.what);
                    break;
                // Hides the banner without inflating anything; it is the only case that skips
                // setView.
                case STATUS_CONTAINER_HIDE:
                    mStatusContainer.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Progress 1, the lowest brightness after the floor, swaps to the no-brightness icon; any
     * other value shows the normal one. Both seek bars call this method.
     */
    public void seekBarVisible(int progress) {
        if (progress == 1) {
            mBrightness.setVisibility(View.GONE);
            mNoBrightness.setVisibility(View.VISIBLE);
        } else {
            mBrightness.setVisibility(View.VISIBLE);
            mNoBrightness.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onHttpCallback(int what, BaseBean baseBean) {
        switch (what) {
            default:
                break;
        }
    }

    /**
     * Back is consumed and routed through goBack, so the edited config is returned as the result;
     * other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean value = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goBack();
                return true;
            default:
                value = super.onKeyDown(keyCode, event);
                break;
        }
        return value;
    }

    private HeaderView.onClickLeftListener clickLeftListener = new HeaderView.onClickLeftListener() {

        @Override
        public void onLeftClick(View view) {
            goBack();
        }
    };

    /**
     * Returns the same config object read in initUI, under the same key and with RESULT_OK,
     * whether or not anything was changed or sent.
     */
    private void goBack() {
        Intent data = new Intent();
        data.putExtra("extra_sleepaid_config", sleepAidConfig);
        setResult(Activity.RESULT_OK, data);
        this.finish();
    }

    /**
     * Maps the unsigned g byte to 0..100, with 120 at 0 and 0 at 100, clamping anything outside
     * that band. Masking reads a negative byte as 128..255. Example: g 60 gives (120 - 60) / 120 =
     * 0.5, so 50; g 200 gives a negative gap that is clamped to 0, so 0.
     */
    private int getProgressFromColor() {
        int g = lightConfig.g & 0xFF;
        float temp = START_G - g * 1.0f;
        if (temp < 0) {
            temp = 0;
        } else if (temp > START_G) {
            temp = START_G;
        }
        float scale = temp / START_G;
        return Math.round(scale * 100);
    }

    /**
     * Inverse of getProgressFromColor over 0..100: progress 50 gives 120 - 60 = 60, progress 100
     * gives 0 and progress 0 gives 120.
     */
    private byte getColorFromProgress(int progress) {
        float scale = progress / 100f;
        return (byte) (START_G - Math.round(START_G * scale));
    }

    /**
     * Reuses the Wi-Fi layout and only replaces its status text.
     */
    private void initNoNetwork(View view) {
        TextView mTv = (TextView) view.findViewById(R.id.tv_connect_status);
        mTv.setText(R.string.nox_no_network);
    }

    private void initWifiNoConnect(View view) {

    }

    /**
     * Builds the disconnected banner: hides the start button, names the device for types 23 and
     * 24, makes the refresh icon retry, and makes the rest of the banner open a help page.
     */
    private void initDisConnectView(View view) {
        view.findViewById(R.id.bt_start).setVisibility(View.GONE);
        TextView mTv = (TextView) view.findViewById(R.id.tv_connect_status);
        View mIv = view.findViewById(R.id.iv_right_refresh);
        String name = "";
        String errUrl = "";
        // Both types share the same name; only the help page key differs.
        if (deviceType == 24) {
            name = getString(R.string.sa1001_name1);
            errUrl = "sa1001_2_connect_fail";
        } else if (deviceType == 23) {
            name = getString(R.string.sa1001_name1);
            errUrl = "fragrance1001_connect_fail";
        }
        mTv.setText((getString(R.string.not_connect, name)));
        ((ImageView) mIv).setImageResource(R.drawable.device_btn_refresh_nor);
        mIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries through centralManager rather than connectDevice, then swaps to the
                // connecting view, which also arms the 20 second timeout.
                centralManager.connectDevice();
                SleepUtil.setView(NoxSaSettingActivity.this, mStatusContainer, STATUS_CONNECTING, new SleepUtil.ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initConnecting(view);
                    }
                });
            }
        });
        // Copied to a final local because errUrl is reassigned above and the anonymous listener
        // can only capture a final value.
        final String errUrlCopy = errUrl;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NoxSaSettingActivity.this, WebViewActivity.class);
                intent.putExtra("extra_describe_url", true);
                // SleepUtil.getDescUrl turns the key into the page address, and extra_need_host
                // false is passed to WebViewActivity with it.
                intent.putExtra("extra_url", SleepUtil.getDescUrl(errUrlCopy));
                LogUtil.d("errUrl_           " + errUrlCopy);
                intent.putExtra("extra_need_host", false);
                startActivity(intent);
            }
        });
    }

    /**
     * Styles the connecting view, spins its image and arms the same 20 second check as
     * initSearchView; each call posts one more runnable.
     */
    public void initConnecting(View mConnectView) {
        //正在连接
        mConnectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        ImageView ivRefresh = (ImageView) mConnectView.findViewById(R.id.pb);
        ivRefresh.startAnimation(animation);
        mHandler.postDelayed(runnable, 20000L);
    }

    /**
     * Starts a connection only for a Nox2BManager whose state is DISCONNECT, and for device type
     * 11 only when Bluetooth is on. Any other manager or state does nothing.
     */
    private void connectDevice() {
        if (centralManager.getSleepAidManager() instanceof Nox2BManager) {
            Nox2BManager nox2BManager = (Nox2BManager) centralManager.getSleepAidManager();
            if ((BluetoothUtil.isBluetoothEnabled() || deviceType != 11)
                    && nox2BManager.getConnectionState() != CONNECTION_STATE.CONNECTING
                    && nox2BManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                if (nox2BManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                    nox2BManager.connectDevice();
                }
            }
        }
    }

    /**
     * Connection timeout: if the device is still not connected when this runs, it replays a
     * DISCONNECT through mCallback to show the disconnected banner and asks centralManager to
     * connect again.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!centralManager.isConnected()) {
                mCallback.onStateChange(centralManager.getSleepAidManager(), TAG, CONNECTION_STATE.DISCONNECT);
                centralManager.connectDevice();
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        // Must match the registration condition in initUI, since unregistering a receiver that was
        // never registered throws.
        if (deviceType == 23) {
            unregisterReceiver(wifiStateReceiver);
        }
    }

    /**
     * When Wi-Fi reports a connected state or connectivity returns, connectDevice is called; a
     * network change with no usable info shows the no-network banner.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    //获取联网状态的NetWorkInfo对象
                    NetworkInfo.State state = parcelableExtra.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    if (isConnected) {
                        connectDevice();
                    }
                }
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        0);
                switch (wifiState) {
                    default:
                        break;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION
                    .equals(action)) {
                NetworkInfo info = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                LogUtil.log(TAG + " net state changed info:" + info);
                // Null info counts as unavailable.
                if (null == info || !info.isAvailable()) {
                    myHander.sendEmptyMessage(STATUS_NO_NETWORK);
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                LogUtil.log(TAG + " connectivity changed:"
                        + NetUtils.isNetworkConnected(context)
                        + ",SleepAidManager:" + centralManager.getSleepAidManager());
                // Retries only when the manager is an INoxManager that is not already CONNECTED;
                // connectDevice then applies its own checks.
                if ((NetUtils.isNetworkConnected(context) || deviceType == 12)
                        && centralManager.getSleepAidManager() instanceof INoxManager) {
                    INoxManager iNoxManager =
                            (INoxManager) centralManager.getSleepAidManager();
                    LogUtil.log(TAG + " connectivity iNoxManager:" + iNoxManager);
                    if (null != iNoxManager
                            && iNoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                        connectDevice();
                    }
                }
            }
        }
    };

    /**
     * Always makes the container visible first, then replaces its content according to status.
     * STATUS_CONNECTED hides it again and, when SceneUtils.hasNox1() holds, records line state 1
     * in GlobalInfo. Unknown codes leave the current content showing.
     */
    public void setView(int status) {
        mStatusContainer.setVisibility(View.VISIBLE);
        if (status == STATUS_BLE_UNCONNECT) {
            mStatusContainer.removeAllViews();
            View bleNoConnectView = getLayoutInflater().inflate(
                    R.layout.view_nox_color_set_ble_unconnect, null);
            initBleView(bleNoConnectView);
            mStatusContainer.addView(bleNoConnectView);
        } else if (status == STATUS_WIFI_UNCONNECT) {
            mStatusContainer.removeAllViews();
            View wifiNoConnectView = getLayoutInflater().inflate(
                    R.layout.view_nox_color_set_wifi_unconnect, null);
            initWifiNoConnect(wifiNoConnectView);
            mStatusContainer.addView(wifiNoConnectView);
        } else if (status == STATUS_NO_NETWORK) {
            mStatusContainer.removeAllViews();
            View noNetwork = getLayoutInflater().inflate(
                    R.layout.view_nox_color_set_wifi_unconnect, null);
            initNoNetwork(noNetwork);
            mStatusContainer.addView(noNetwork);
        } else if (status == STATUS_CONNECTING) {
            mStatusContainer.removeAllViews();
            View mConnectView = getLayoutInflater().inflate(R.layout.view_loading, null);
            ImageView ivRefresh = (ImageView) mConnectView.findViewById(R.id.pb);
            // Each connecting view starts the spin and posts a fresh 20 second check.
            initSearchView(ivRefresh);
            if (SHOW_STATUS) {
                mStatusContainer.addView(mConnectView);
                mStatusContainer.setVisibility(View.VISIBLE);
            } else {
                mStatusContainer.setVisibility(View.GONE);
            }
        } else if (status == STATUS_DISCONNECTED) {
            mStatusContainer.removeAllViews();
            View mConnectView = getLayoutInflater().inflate(
                    R.layout.view_nox_color_set_ble_unconnect, null);
            initDisConnectView(mConnectView);
            if (SHOW_STATUS) {
                mStatusContainer.addView(mConnectView);
            } else {
                mStatusContainer.setVisibility(View.GONE);
            }
        } else if (status == STATUS_CONNECTED) {
            mStatusContainer.setVisibility(View.GONE);
            LogUtil.log(TAG + " setView connected hasNox:" + SceneUtils.hasNox());
            if (SceneUtils.hasNox1()) {
                GlobalInfo.setsSleepHelperDeviceLineState(1);
            }
        }
    }

    /**
     * Same timeout as initConnecting, so repeated connecting states each add one pending check.
     */
    private void initSearchView(ImageView ivRefresh) {
        ivRefresh.setImageResource(R.drawable.device_loading);
        ivRefresh.startAnimation(animation);
        mHandler.postDelayed(runnable, 20000L);
    }

    /**
     * The start button asks the system to turn Bluetooth on, and the answer comes back in
     * onActivityResult under request code 2457.
     */
    private void initBleView(View mConnectView) {
        Button btnOpenBT = (Button) mConnectView.findViewById(R.id.bt_start);
        btnOpenBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, 2457);
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2457) {
            // && binds tighter than ||, so the test reads: result OK, or result CANCELED when the
            // SleepUtil device check holds. Either way connectDevice is tried; otherwise the
            // loading indicator is hidden.
            if (SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED
                    || resultCode == Activity.RESULT_OK) {
                connectDevice();
            } else {
                hideLoading();
            }
        }
    }
}
