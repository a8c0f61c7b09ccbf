/*
 * Base screen that every activity here extends, supplying shared setup, navigation helpers,
 * media-key handling and a loading dialog. onCreate loads the application and preferences, records
 * the entrance tag, calls the subclass's init, adds a default back action to the header, pushes
 * the screen onto the application's stack and registers its receivers. onResume and onPause pair
 * up the connectivity receiver and MobclickAgent, and onResume also syncs a changed 12/24-hour
 * setting to the server. Key presses and media-button broadcasts are routed either to the
 * XmPlayerManager player or to AppManager's local music. Most launch helpers end in
 * startActivity4I, which stamps extra_from so the next screen's mFrom names its caller.
 */
package com.renledex.xiangshui.common.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Optional;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devices.bean.Nox2Gesture;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.SplashActivity;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Built from the runtime subclass, so each screen logs under its own name and passes that name
     * as extra_from.
     */
    public String TAG = getClass().getSimpleName();
    public SleepaceApplication mApp;
    /**
     * Always this screen; the anonymous receivers and dialog callbacks use it as their context.
     */
    public BaseActivity mContext;
    /**
     * 用户进入当前页面的入口
     */
    public String mFrom;
    /**
     * Taken from the application in onCreate, so it is null until then.
     */
    public SharedPreferences mSp;
    /**
     * Stays null when the layout has no R.id.header or the subclass injects no views; onCreate
     * checks for null before using it.
     */
    @Optional
    @InjectView(R.id.header)
    public HeaderView mHeaderView;
    /**
     * Created only when one of the three device checks in onCreate passes, so it can be null and
     * onDestroy tests it.
     */
    private BluetoothReceiver bluetoothReceiver;
    public static final String EXTRA_DEVICE = "extra_device";
    public static final String EXTRA_FROM = "extra_from";
    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be SleepaceApplication.
        mApp = (SleepaceApplication) getApplication();
        mSp = mApp.mSp;
        mContext = this;
        // Null when the launching intent carried no "extra_from".
        mFrom = getIntent().getStringExtra("extra_from");
        LogUtil.log(TAG + " onCreate mFrom:" + mFrom);
        // Reads mSp, so it must run after mSp is assigned above.
        keepActivityFront();
        // Runs before the header check so that views injected by the subclass exist; a left
        // listener the subclass sets in init is kept rather than replaced.
        init(savedInstanceState);
        if (mHeaderView != null && mHeaderView.getLeftListener() == null) {
            mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
                public void onLeftClick(View v) {
                    /**返回，退出当前页面*/
                    finish();
                }
            });
        }
        // Matched by popActivity in finish, so the application's stack holds only screens that
        // have not finished.
        mApp.pushActivity(this);

        // Stays registered for the whole lifetime until onDestroy, so a preference change
        // broadcast reapplies the window flags on every live screen, not just the visible one.
        registerReceiver(mReceiver, new IntentFilter("brocast_keep_activity_front_change"));
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        intentFilter.addAction(ACTION_BROCAST_ALL_CONNECTED);
        intentFilter.addAction(ACTION_BROCAST_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(ACTION_BROCAST_ACL_DISCONNECTED);
        // The filter is always built but used only when one of these devices is present.
        if (SceneUtils.hasNoxSab() || SceneUtils.hasNox2B() || SceneUtils.hasEW201W()) {
            bluetoothReceiver = new BluetoothReceiver();
            registerReceiver(bluetoothReceiver, intentFilter);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registrations in onCreate; the Bluetooth receiver is unregistered only if it
        // was created.
        unregisterReceiver(mReceiver);
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }
    }

    public abstract void init(Bundle savedInstanceState);

    /**
     * Each shorter overload fills in this screen's simple name as from, an empty title and isHost
     * true unless one is given.
     */
    protected void startWebviewActivity(String url) {
        startWebviewActivity(url, this.getClass().getSimpleName(), "", true);
    }

    protected void startWebviewActivity(String url, boolean isHost) {
        startWebviewActivity(url, this.getClass().getSimpleName(), "", isHost);
    }

    protected void startWebviewActivity(String url, String title) {
        startWebviewActivity(url, this.getClass().getSimpleName(), title, true);
    }

    protected void startWebviewActivity(String url, String title, boolean isHost) {
        startWebviewActivity(url, this.getClass().getSimpleName(), title,isHost);
    }

    protected void startWebviewActivity(String url, String from, String title, boolean isHost) {
        Intent in = new Intent(BaseActivity.this, WebViewActivity.class);
        // url must be non-null here; a url without the checked domain suffix is marked with
        // extra_outside_url = 1.
        if (!url.contains(".sleepace.net")) {
            in.putExtra("extra_outside_url", 1);
        }
        // Title and the extra_show flag are only sent for a non-empty title, so the web screen
        // gets neither for "".
        if(!TextUtils.isEmpty(title)){
            in.putExtra("extra_title", title);
            in.putExtra("extra_show", true);
        }
        in.putExtra("extra_need_host", isHost);
        in.putExtra("extra_url", url);
        in.putExtra("extra_from", from);
        // extra_from is already set to from, so startActivity4I keeps it instead of using TAG.
        startActivity4I(in);
    }

    protected void startActivity(Class<?> cls) {
        Intent intent = new Intent(BaseActivity.this, cls);
        startActivity4I(intent);
    }

    protected void startActivity(Class<?> cls, int frglag) {
        Intent intent = new Intent(BaseActivity.this, cls);
        // setFlags replaces any flags, then startActivity4I adds CLEAR_TOP and NEW_TASK on top of
        // the given ones.
        intent.setFlags(frglag);
        startActivity4I(intent);
    }

    /**
     * Called by mNetStatusReceiver only when connectivity is lost, never on reconnect, and only
     * while the screen is between onResume and onPause.
     */
    protected void onNetworkDisconnect() {
        /**子类可以重写该函数进行网络断开连接处理*/
    }

    /**
     * Sets or clears all three lock-screen flags together from the stored preference, which
     * defaults to false; called from onCreate and whenever mReceiver gets the change broadcast.
     */
    private void keepActivityFront() {

        if (mSp.getBoolean(Constants.SP_KEY_KEEP_ACTIVITY_FRONT, false)) {
            getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        } else {
            getWindow()
                    .clearFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    protected void onResume() {
        // The connectivity receiver registered next is unregistered in onPause, so only the
        // resumed screen reacts to network changes.
        super.onResume();
		/**当网络发生变化的时候，会收到广播,在BaseActivity中注册*/
        registerReceiver(mNetStatusReceiver, new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE"));

        // True only when the stored value is exactly 3; a missing key gives 0 and false.
        boolean isThirdPartLogin = mSp.getInt(
                "THIRD_PART_LOGIN_KEY", 0) == 3 ? true : false;
        int thirdLoginType = mSp.getInt("third_login_type", 0);
        mSp.getBoolean("autoLogin", true);
        String account = mSp.getString("account", "");
        String psw = mSp.getString("password", "");
        // The time-format sync runs only for a stored account with non-empty account and password,
        // or for a third-party login of type 100 whose uid, openId and nickname are all non-empty.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(psw)) {
            checkTimeFormatIsChange();
        } else if (isThirdPartLogin && thirdLoginType == 100) {
            String uid = mSp.getString("third_login_uid", "");
            String openId = mSp.getString("third_login_openId", "");
            String nickName = mSp.getString("third_login_nickname", "");
            if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(openId)
                    && !TextUtils.isEmpty(nickName)) {
                checkTimeFormatIsChange();
            }
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogUtil.log(TAG
                + " onRestoreInstanceState-------------uid:"
                + GlobalInfo.user.getUserId());
        // A user id of 0 after the activity is recreated means no user is loaded, so every screen
        // is cleared and the app restarts at SplashActivity, finishing this one.
        if (GlobalInfo.user.getUserId() == 0) {
            mApp.popAllActivity();
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity4I(intent);
            finish();
        }
    }

    /**
     * Compares the device clock format with the stored flag, which defaults to true, and posts
     * only on a mismatch. For example, a device on 12-hour time with the flag true posts timeType
     * 12; on status 0 the flag becomes false, so later resumes post nothing. A failed or empty
     * response leaves the flag as it was, so the next onResume retries.
     */
    private void checkTimeFormatIsChange() {
        boolean is24HourFormat = mSp.getBoolean(
                "key_24hour_format", true);
        if (TimeUtill.HourIs24() != is24HourFormat) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("timeType", TimeUtill.HourIs24() ? 24 : 12);
                    String result = NetUtils.post(
                            WebUrlConfig.URL_EDIT_USER_EXT_INFO, params);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            // optInt yields 0 when "status" is absent, so such a body also counts
                            // as success here.
                            boolean success = obj.optInt("status") == 0;
                            if (success) {
                                // commit writes synchronously, which is acceptable since this runs
                                // on the background thread, not the UI thread.
                                mSp.edit()
                                        .putBoolean(
                                                "key_24hour_format",
                                                TimeUtill.HourIs24()).commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Pairs with the registration in onResume; MobclickAgent.onPause likewise pairs with
        // onResume.
        unregisterReceiver(mNetStatusReceiver);
    }

    /**
     * 网络状态变化监听广播
     */
    private BroadcastReceiver mNetStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs every connectivity change, but only a lost connection reaches
            // onNetworkDisconnect.
            if (intent.getAction().equals(
                    "android.net.conn.CONNECTIVITY_CHANGE")) {
                LogUtil.logE(TAG + "   网络情况变化:" + NetUtils.getNetworkType(context));
                if (!NetUtils.isNetworkConnected(context)) {
                    onNetworkDisconnect();
                }
            }
        }
    };

    /**
     * Receives the preference change broadcast and reapplies the window flags from the current
     * stored value.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction()
                    .equals("brocast_keep_activity_front_change")) {
                keepActivityFront();
            }
        }
    };

    /**
     * 处理耳机/蓝牙设备的媒体按键：上一曲/下一曲、暂停和播放
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // With that device present a pause key sets the global flag before any other handling;
        // nothing in this method clears it again.
        if (SceneUtils.hasNoxSab()) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                GlobalInfo.isPressCentralKey = true;
            }
        }
        LogUtil.logE(TAG + " onKeyDown keyCode:" + keyCode + ",event:" + e.getAction());
        // Reset on every key press, then set true only below when the stored gesture's wave
        // setting is "music".
        GlobalInfo.isGestureChangeMusic = false;
        boolean isHandled = false;
        // Following the branches below, 0x58 steps to the previous track and 0x57 to the next, and
        // only when the stored gesture maps to music.
        if (keyCode == 0x58 || keyCode == 0x57) {
            // The gesture settings are stored as JSON per user and device type; the empty default
            // skips parsing and leaves the flag false.
            String glossJson = SPUtils.getWithUserIdAndDeviceType(SceneUtils.getSleepHelpDeviceType(100),
                    "sp_key_gesture_info", "");
            if (!TextUtils.isEmpty(glossJson)) {
                Gson gson = new Gson();
                Nox2Gesture nox2Gesture = gson.fromJson(glossJson, Nox2Gesture.class);
                if (nox2Gesture != null) {
                    String waveValue = nox2Gesture.getWave().getSettingValue();
                    if ("music".equals(waveValue)) {
                        GlobalInfo.isGestureChangeMusic = true;
                    }
                }
            }

            XmPlayerManager xmPlayerManager = XmPlayerManager.getInstance(mContext);
            LogUtil.logE(TAG+"  xmPlayerManager.isConnected():"+xmPlayerManager.isConnected()+"  xmPlayerManager.isPlaying()："+ xmPlayerManager.isPlaying());
            //如果为音乐相关的手势
            if (GlobalInfo.isGestureChangeMusic) {
                //如果喜马拉雅连接上 并且已经播放
                AppManager appManager = AppManager.getInstance(this);
                // The streaming player takes priority when connected and playing; local
                // sleep-helper music is only stepped when it is not.
                if (xmPlayerManager.isConnected() && xmPlayerManager.isPlaying()) {
                    // Below API 21 the key steps the streaming track and is consumed; from API 21
                    // on, isHandled stays false here and the key falls through to super.
                    if (Build.VERSION.SDK_INT < 21) {
                        if (keyCode == 0x58) {
                            xmPlayerManager.playPre();
                            isHandled = true;
                        } else {
                            xmPlayerManager.playNext();
                            isHandled = true;
                        }
                    }
                    // On a mobile data connection streaming is paused first.
                    if (NetUtils.getNetworkType(mContext) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                        //暂停喜马拉雅联网播放
                        xmPlayerManager.pause();
                    }
                    // The online-music tips dialog is shown whenever this branch runs, whatever
                    // the network type; confirming resumes playback.
                    DialogUtil.showTipsPlayOnlineMusic(mContext, new DialogUtil.LiuliangOperation() {
                        @Override
                        public void onConfirm() {
                            xmPlayerManager.play();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    //如果用的本地助眠音频
                } else if (appManager.musicIsPlaying(Music.MusicType.SLEEP_HELPER)) {
                    // Local sleep-helper music is stepped through AppManager and the key is always
                    // consumed in this branch.
                    if (keyCode == 0x58) {//播放上一首
                        appManager.musicPlayPre();
                        isHandled = true;
                    } else {//播放下一首
                        appManager.musicPlayNext();
                        isHandled = true;
                    }
                }
            }
        } else if (keyCode == 0x7F || keyCode == 0x55) {
            // Both codes stop playback: a playing streaming player is paused, otherwise local
            // music is stopped, and the global flag records that music was closed from this path.
            GlobalInfo.isCloseMusicFromGesture  = true;
            XmPlayerManager xmPlayerManager = XmPlayerManager.getInstance(mContext);
            if (xmPlayerManager.isConnected() && xmPlayerManager.isPlaying()) {
                if (Build.VERSION.SDK_INT < 21 || xmPlayerManager.isPlaying()) {
                    xmPlayerManager.pause();
                    isHandled = true;
                }
            } else {
                AppManager appManager1 = AppManager.getInstance(this);
                appManager1.musicStop(null);
                isHandled = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Clears the close flag; a connected streaming player with a non-empty play list is
            // resumed, otherwise local music is started.
            GlobalInfo.isCloseMusicFromGesture = false;
            XmPlayerManager xmPlayerManager = XmPlayerManager.getInstance(mContext);
            LogUtil.log(TAG+" play "
                    +"xmPlayerManager connS:"+ xmPlayerManager.isConnected());
            //如果为喜马拉雅
            if (xmPlayerManager.isConnected() && xmPlayerManager.getPlayList() != null && xmPlayerManager.getPlayList().size() > 0) {
                // From API 21 on, a player that is already playing is left alone and the key goes
                // to super.
                if (Build.VERSION.SDK_INT < 21 || !xmPlayerManager.isPlaying()) {
                    xmPlayerManager.play();
                    isHandled = true;
                }
            //如果为助眠
            } else {
                AppManager appManager1 = AppManager.getInstance(mContext);
                appManager1.musicStart();
                isHandled = true;
            }
        }

        // Returning true consumes the event; unhandled keys, such as back, get the default
        // behaviour.
        if (!isHandled) {
            return super.onKeyDown(keyCode, e);
        } else {
            return true;
        }
    }

    /**
     * Keeps an existing "extra_from" and fills in this screen's TAG only when it is empty, so the
     * next screen's mFrom names its caller. CLEAR_TOP | NEW_TASK are added to any flags already on
     * the intent.
     */
    public void startActivity4I(Intent intent) {
        String tagNew = intent.getStringExtra("extra_from");
        if (TextUtils.isEmpty(tagNew)) {
            tagNew = TAG;
        }
        intent.putExtra("extra_from", tagNew);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Unlike startActivity4I, no task flags are added here, so the result can come back to this
     * screen.
     */
    protected void startActivity4Result(Class<?> cls, int requestCode) {
        Intent intent = new Intent(BaseActivity.this, cls);
        startActivity4Result(intent, requestCode);
    }

    public void startActivity4Result(Intent intent, int requestCode) {
        // Always overwrites extra_from with TAG, even if the intent or bundle already carried one.
        intent.putExtra("extra_from", TAG);
        startActivityForResult(intent, requestCode);
    }

    public void startActivityWithBundle4Result(
            Class<? extends BaseActivity> clazz, Bundle bundle, int requestCode) {
        Intent in = new Intent(BaseActivity.this, clazz);
        // A null bundle is skipped and the target gets no extras besides extra_from.
        if (bundle != null)
            in.putExtras(bundle);
        startActivity4Result(in, requestCode);
    }

    public void startActivityWithBundle(Class<? extends BaseActivity> clazz,
                                        Bundle bundle) {
        Intent in = new Intent(BaseActivity.this, clazz);
        if (bundle != null)
            in.putExtras(bundle);
        // An extra_from inside the bundle is kept, since startActivity4I only fills in TAG when it
        // is empty.
        startActivity4I(in);
    }

    @Override
    public void finish() {
        // The dialog is dismissed before finishing so it does not outlive the window, and the
        // screen leaves the application's stack pushed in onCreate.
        hideLoading();
        mApp.popActivity(this);
        super.finish();
    }

    /**
     * 修改沉浸式<br>
     * 仅仅针对4.4以上版本
     */
    protected void setImmerseLayout(View view) {
        // Only from API 19 (KITKAT) up: the status bar turns translucent and the given view is
        // padded down by its height so content is not drawn under it; older devices are unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = SleepUtil.getStatusBarHeight(this);
            view.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    /**
     * state 1 shows a success colour and title, state 2 an error colour and title; any other value
     * keeps COLOR_2 and leaves the title text as it was.
     */
    protected void showExc(final Activity context, final View container, TextView title, String tips, View line,
                           int state) {
        container.setVisibility(View.VISIBLE);
        container.setBackgroundResource(R.color.COLOR_2);
        if (state == 1) {
            container.setBackgroundResource(R.color.COLOR_6);
            title.setText("成功");
        } else if (state == 2) {
            container.setBackgroundResource(R.color.COLOR_7);
            title.setText("错误或失败");
        }
        container.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.anim_top_head_tips);
        container.setAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The banner stays visible for 3000 ms after its entry animation ends, then is
                // hidden.
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        });
    }

    /**
     * Created on the first showLoading and reused afterwards; hideLoading and finish only dismiss
     * it.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * 弹出进度条，需要自己去调用{@link #hideLoading()}进行手动消除
     */
    public void showLoading() {
        // Shows the dialog with an empty message.
        String msg = "";
        showLoading(msg);
    }

    /**
     * 弹出进度条，需要自己去调用{@link #hideLoading()}进行手动消除
     */
    public void showLoading(int resId) {
        String msg = getString(resId);
        showLoading(msg);
    }

    public void showLoading(String message) {
        // Does nothing once the activity is no longer alive, so no dialog is attached to a dead
        // window.
        if (ActivityUtil.isActivityAlive(this)) {
            if (mLoadingDialog != null) {
                // A second call while the dialog is showing only logs a warning and keeps the old
                // message; each show needs its own hideLoading.
                if (isLoadingDialogShowing()) {
                    LogUtil.eThrowable(
                            TAG,
                            "Attention ! You have not called   hideLoading(),please go and ");
                } else {
                    mLoadingDialog.setMessage(message);
                    mLoadingDialog.show();
                }
            } else {
                mLoadingDialog = new LoadingDialog(this);
                // Not cancelable by back or by touching outside, so only hideLoading or finish
                // removes it.
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.setCanceledOnTouchOutside(false);
                mLoadingDialog.setMessage(message);
                mLoadingDialog.show();
            }
        }
    }

    public boolean isLoadingDialogShowing() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            return true;
        }
        return false;
    }

    public void hideLoading() {
        // Does nothing when no dialog exists, it is not showing or the activity is no longer
        // alive.
        if (ActivityUtil.isActivityAlive(this) && isLoadingDialogShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * These three strings are the platform's Bluetooth ACL broadcast actions, added to the filter
     * in onCreate.
     */
    public final static String ACTION_BROCAST_ACL_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";
    public final static String ACTION_BROCAST_ACL_DISCONNECT_REQUESTED = "android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED";
    public final static String ACTION_BROCAST_ALL_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";

    /**
     * Registered only for the device checks in onCreate. A media-button pause stops local music
     * only while the screen is off, and an ACL disconnect always stops it; the other registered
     * actions are only logged.
     */
    private class BluetoothReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.eThrowable(TAG, "===广播监听==：" + action);
            if (!TextUtils.isEmpty(action)) {
                AppManager appManager1 = AppManager.getInstance(context);
                if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                    // The key event is read from the broadcast's EXTRA_KEY_EVENT extra.
                    KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    int keycode = event.getKeyCode();
                    if (keycode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                        boolean isOff = !mPowerManager.isScreenOn();
                        LogUtil.logTemp(TAG+"收到蓝牙音频暂停广播，是否是灭频状态："+isOff);
                        if (isOff) {
                            appManager1.musicStop(null);
                            LogUtil.logTemp(TAG+"灭频状态下收到音频暂停广播，停止音乐");
                        }
                    }
                } else if (ACTION_BROCAST_ACL_DISCONNECTED.equals(action)) {
                    appManager1.musicStop(null);
                }
            }
        }
    }

}
