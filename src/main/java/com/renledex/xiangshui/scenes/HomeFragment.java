/*
 * Runs the home screen: a header, a looping carousel of sleep-scene albums, a list of tutorial
 * courses and shortcuts to device control, alarms and sleep-aid settings. onCreateView finds the
 * views, attaches listeners, reads the device types, then builds the header, the carousel and the
 * course list. AsyncTasks fill static lists (sceneItems, mRecordListBeanList and a parser-held
 * album map), and their onPostExecute refreshes the adapters, so the lists outlive any one
 * fragment instance. While the fragment is resumed, a device-manager callback feeds temperature,
 * humidity, noise and light readings into whichever header views exist. Report downloads answer
 * through mHandler.
 */
package com.renledex.xiangshui.scenes;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.db.SleepDataRemarkDao;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.control.activity.DevicesControlCenterActivity;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devices.views.ListViewInScrollview;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.scenes.activitys.ClockListActivity;
import com.renledex.xiangshui.scenes.activitys.CourseDetailActivity;
import com.renledex.xiangshui.scenes.activitys.MusicXiMaLaYaActivity;
import com.renledex.xiangshui.scenes.activitys.NoxSaSleepAidSettingActivity;
import com.renledex.xiangshui.scenes.activitys.PictureVideoCourseActivity;
import com.renledex.xiangshui.scenes.activitys.SleepAidSettingActivity;
import com.renledex.xiangshui.scenes.activitys.SleepTheme2Activity;
import com.renledex.xiangshui.scenes.activitys.WakeUpLightSleepAidSettingActivity;
import com.renledex.xiangshui.scenes.bean.TutorialBean;
import com.renledex.xiangshui.scenes.utils.CourseUtils;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.GuideDialogUtils;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carousel positions are taken modulo 5. Slots 0 to 3 are albums and slot 4 is the "more themes"
 * entry. selectScenePos stores the raw gallery position, which can be far larger than 4, and is
 * static so a recreated fragment can restore it.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Header layouts that getHeaderType can choose; initHeaderView inflates a different layout for
     * each one, and seeEnvironmentDataIfNeed decides from the same value which environment request
     * to send.
     */
    private static final int HEADER_TYPE_BANNER = 0;
    private static final int HEADER_TYPE_TIPS = 1;
    private static final int HEADER_TYPE_REPORT = 2;
    private static final int HEADER_TYPE_ENVIRONMENT = 3;
    private static final int HEADER_TYPE_REPORT_ENVIRONMENT = 4;
    private static final int HEADER_TYPE_REPORT_TEMP_HUMIDITY = 5;
    private static final int HEADER_TYPE_TEMP_HUMIDITY = 6;

    /**
     * Course types matched against RecordListBean.getType() in onCourseItemClickListener; any
     * other type is ignored on click.
     */
    public static final int H5_LINK = 2;
    public static final int MUSIC_COURSE = 1;
    public static final int PICTURE_COURSE = 3;
    public static final int VIEDIO_COURSE = 4;
    public static final int EXTERNAL_LINK = 5;//跳转外部链接

    /**
     * Shared by every instance and by the static clear methods; the slot index (raw position % 5)
     * is what indexes this list.
     */
    public static ArrayList<SceneItem> sceneItems = new ArrayList<SceneItem>();
    public static int selectScenePos = -1;
    /**
     * Album id that the carousel tries to centre on; getSelectScenePosition scans for it and
     * onItemClick reloads it from preferences before comparing.
     */
    public static long startedAlbumId = -1;
    /**
     * Consumed once in onResume, which resets it and starts a report download.
     */
    public static boolean stopSceneFromMoreTheme = false;
    public static final int MAX_THEME_COUNT = 4;
    /**
     * Filled only by LoadCourseTask.onPostExecute, which clears it first; CourseAdapter reads it
     * directly.
     */
    public static List<TutorialBean.DataBean.RecordListBean> mRecordListBeanList = new ArrayList<>();
    public static final String ACTION_REFRESH_ALBUM_LIST = "action_refresh_album_list";

    private MainActivity mainActivity;
    private CentralManager mSleepManager;

    /**
     * When set, onResume may show a one-time guide dialog for this device's type.
     */
    public static Device bindDevice = null;
    private Gallery gallery;
    /**
     * Assigned as a side effect of getHeaderType; the report header cases in initHeaderView read
     * it right after that call.
     */
    public DataBean dataBean;
    private LinearLayout headerLayout;
    private int duration;
    private int hour;
    private int min;
    private int scale;
    private int mdDeepSleepPerc;
    private int startTime;
    private CommonDialog commonDialog;
    private View controllerView;
    private View alarmView;
    private View sleepAidSettingView;
    private View xmlyView;
    private ListViewInScrollview mCourseListView;
    private CourseAdapter courseAdapter;
    private PopupWindow reportTipsPop;

    /**
     * Filled by initBannerData from the cached banner JSON; content is the tips text shown by the
     * tips header, url the banner picture that makes getHeaderType pick the banner header.
     */
    public String sleeptips, mSleeptipsUrl;
    public String content, url;
    private String mClickUrlContent;
    private int BannerContentStatus;
    private int SleepAdviceContentStatus;
    /**
     * Header child views. Each initHeaderView case assigns only the ones its layout has, so code
     * that uses them checks for null first.
     */
    private View tempLoading;
    private View humidityLoading;
    private View noiseLoading;
    private View illuminLoading;
    private TextView tvTemp;
    private TextView tvHumidity;
    private TextView tvNoise;
    private TextView tvIllumination;
    private TextView tvRefreshTime;
    private ImageView ivRefresh;
    /**
     * Static flag with a getter and a logging setter; nothing in this class reads it.
     */
    private static boolean needConfigScene = true;
    /**
     * Read once in initData; the click handlers and the report tips choose their branches and URLs
     * by these numbers.
     */
    private short monitorDeviceType;
    private short sleepHelperDeviceType;
    String mBannerInfos;
    public ImageView mIVBan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        mSleepManager = SceneUtils.getCenteralManager(mActivity, 100);
        View view = inflater.inflate(R.layout.fragment_home, null);
        findView(view);
        initListener();
        initData();
        initUI();
        return view;
    }

    /**
     * Both calls pass the same scene id, 100, that the load tasks send to the server.
     */
    private void initData() {
        monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
        sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
    }

    /**
     * The music-platform shortcut is hidden unless GlobalInfo.isXmly() is true; its click handler
     * still exists but cannot be reached while the view is GONE.
     */
    private void findView(View view) {
        headerLayout = (LinearLayout) view.findViewById(R.id.layout_header);
        gallery = (Gallery) view.findViewById(R.id.gallery_scenes);
        controllerView = view.findViewById(R.id.item_controller);
        alarmView = view.findViewById(R.id.item_alarm);
        sleepAidSettingView = view.findViewById(R.id.item_sleepaid_setting);
        xmlyView = view.findViewById(R.id.item_xmly);
        if (!GlobalInfo.isXmly()) {
            xmlyView.setVisibility(View.GONE);
        }
        mCourseListView = (ListViewInScrollview) view.findViewById(R.id.listView_course);
    }

    /**
     * The receiver registered here is unregistered in onDestroyView, so each onCreateView /
     * onDestroyView pair keeps registration balanced.
     */
    private void initListener() {
        gallery.setOnItemSelectedListener(onItemSelectedListener);
        gallery.setOnItemClickListener(onItemClickListener);
        controllerView.setOnClickListener(this);
        alarmView.setOnClickListener(this);
        sleepAidSettingView.setOnClickListener(this);
        xmlyView.setOnClickListener(this);
        mCourseListView.setOnItemClickListener(onCourseItemClickListener);
        IntentFilter filter = new IntentFilter(ACTION_REFRESH_ALBUM_LIST);
        mainActivity.registerReceiver(receiver, filter);
        // The static callback is installed only once and keeps the fragment instance that set it;
        // onDestroyView clears the one it installed so the next instance installs its own.
        if (SleepUtil.confirmNoxGuideCallBack == null) {
            SleepUtil.ConfirmNoxGuideCallBack calllback = new SleepUtil.ConfirmNoxGuideCallBack() {
                @Override
                public void onConfirmCall() {
                    LogUtil.e(TAG, "点击事件触发了");
                    showGuideDialog();
                }
            };
            SleepUtil.confirmNoxGuideCallBack = calllback;
            guideCallBack = calllback;
        }
    }

    private void initUI() {
        initHeaderView();
        initSleepScene();
        initAds();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == controllerView) {
            // Request code 1033 is the one onActivityResult checks before it rebuilds the header.
            startActivity4Result(DevicesControlCenterActivity.class, 1033);
        } else if (v == alarmView) {
            startActivity(ClockListActivity.class);
        } else if (v == sleepAidSettingView) {
            if (sleepHelperDeviceType == 24 || sleepHelperDeviceType == 23) {
                Intent intent = new Intent(mActivity, NoxSaSleepAidSettingActivity.class);
                intent.putExtra("extra_light_type", 1);
                startActivity(intent);
            } else if (sleepHelperDeviceType == 30) {
                Intent intent = new Intent(mActivity, WakeUpLightSleepAidSettingActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(mActivity, SleepAidSettingActivity.class);
                intent.putExtra("extra_light_type", 1);
                startActivity(intent);
            }

        } else if (v == xmlyView) {
            startActivity(MusicXiMaLaYaActivity.class);
        }
    }

    /**
     * 计算场景中专辑的真实位置，某些设备只有4个专辑，当展示第5个item就是更多主题了
     */
    private int getRealSceneItemPosition() {
        // Also refreshes the static selectScenePos as a side effect, which is why onItemClick
        // calls this method and ignores the result. Example: selected position 12 is stored and 12
        // % 5 = 2 is returned.
        selectScenePos = gallery.getSelectedItemPosition();
        // Gallery reports -1 when nothing is selected; 0 is used instead so the modulo below never
        // sees a negative value.
        if (selectScenePos == -1) {
            selectScenePos = 0;
        }
        return selectScenePos % 5;
    }

    /**
     * 获取单前选择场景item
     */
    private SceneItem getSelectSceneItem() {
        // Returns null for an empty list and for slot 4, the "more themes" entry, which has no
        // album of its own.
        if (sceneItems.size() > 0) {
            int tempPos = getRealSceneItemPosition();
            if (tempPos != 4) {
                return sceneItems.get(tempPos);
            }
        }
        return null;
    }

    /**
     * 睡眠点设备未在监测时，选中默认专辑所在的位置
     */
    private void getSelectSleepDotAlbumIfNeed() {
        LogUtil.log(TAG + " getSelectSleepDotAlbumIfNeed hasNox:" + SceneUtils.hasNox() + ",hasSleepDot:" + SceneUtils.hasSleepDot() + ",mStart:" + GlobalInfo.mStart + ",mStop:" + GlobalInfo.mStop);

        // Applies only to a sleep dot with no Nox, and only while neither GlobalInfo.mStart nor
        // GlobalInfo.mStop is set and the dot is in range. It changes only selectScenePos;
        // onResume then calls refreshAlbumStatus, which moves the gallery there.
        if (!SceneUtils.hasNox() && SceneUtils.hasSleepDot()) {
            short sleepDotType = SceneUtils.getMonitorDeviceType(100);
            Device monitorDevice = GlobalInfo.user.getDevice(sleepDotType);
            if (!GlobalInfo.mStart && !GlobalInfo.mStop && SceneUtils.isInSleepdotRange(monitorDevice)) {
                SceneItem sceneItem = getSelectSceneItem();
                SceneItem startedItem = SceneUtils.getDefaultSceneItem();
                if (startedItem != null) {
                    // If no default item exists, the previous startedAlbumId stays in use for the
                    // comparison below.
                    startedAlbumId = startedItem.albumId;
                }
                if (sceneItem == null || sceneItem.albumId != startedAlbumId) {
                    getSelectScenePosition();
                }
            }
        }
    }

    /**
     * Does nothing once the fragment is detached. The loop bound adapter.getCount() keeps pos
     * inside the list: with fewer than five items the count equals the list size, so i % 5 equals
     * i and stays below it.
     */
    public void getSelectScenePosition() {
        if (isAdded()) {
            if (selectScenePos < 0) {
                selectScenePos = 0;
            }
            // At most five positions are checked, and the match test runs before the limit, so the
            // fifth one still counts. Example: from 7 the scan visits 7, 8, 9, 10, 11 (slots 2, 3,
            // 4, 0, 1) and stops at 10 if slot 0 holds the album. With no match, selectScenePos
            // stays as it was.
            int count = 0;
            for (int i = selectScenePos; i < adapter.getCount(); i++) {
                int pos = i % 5;
                count++;
                if (sceneItems.get(pos).albumId == startedAlbumId) {
                    selectScenePos = i;
                    return;
                }
                if (count >= 5) {
                    return;
                }
            }
        }
    }

    /**
     * 下载报告
     */
    public void downLoadReport() {
        // Results come back through mHandler, which hides the loading view and shows the outcome.
        showLoading();
        SleepDataRemarkDao remark = new SleepDataRemarkDao();
        // The range begins one second after the stored start time and ends now, both in epoch
        // seconds, so a record whose start time is already stored is not asked for again.
        int starttime = remark.getSleepData(SleepaceApplication.getInstance().getCurrentUserMemberID());
        int endtime = (int) (System.currentTimeMillis() / 1000);
        mSleepManager.downHistory(starttime + 1, endtime, mHandler);
    }

    public static boolean isNeedConfigScene() {
        return needConfigScene;
    }

    public static void setNeedConfigScene(boolean needConfigScene) {
        HomeFragment.needConfigScene = needConfigScene;
        LogUtil.log("HomeFragment setNeedConfigScene:" + needConfigScene);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.log(TAG + " onActivityResult req:" + requestCode + ",res:" + resultCode);
        // Only the device control screen opened from controllerView uses request code 1033, and
        // the header is rebuilt only when a Nox1 is present.
        if (requestCode == 1033 && resultCode == Activity.RESULT_OK) {
            if (SceneUtils.hasNox1()) {
                initHeaderView();
            }
        }
    }

    private void initAds() {
        courseAdapter = new CourseAdapter();
        mCourseListView.setAdapter(courseAdapter);
        // The course list is static, so a recreated fragment reuses entries already loaded and
        // sends no request.
        if (mRecordListBeanList.size() == 0) {
            new LoadCourseTask().execute();
        }
    }

    private void initSleepScene() {
        adapter = new SceneAdapter();
        gallery.setAdapter(adapter);
        LogUtil.log(TAG + " initSleepScene size:" + sceneItems.size() + ",startAlbumId:" + startedAlbumId + ",selPos:" + selectScenePos);
        // After refreshAlbumList the flag is true, and that method starts its own LoadSceneTask,
        // so this call does not start a second one. Otherwise a non-empty list means the data is
        // already here and only the saved position is restored.
        if (sceneItems.size() == 0 && !AidDeviceChangedIsChange) {
            new LoadSceneTask().execute();
        } else {
            gallery.setSelection(selectScenePos);
        }
        // The full album map lives in JsonParser and survives this fragment; clearAllSceneCache
        // empties it so that the next initSleepScene fetches it again.
        if (JsonParser.allSceneMusicData.size() == 0) {
            new LoadAllSceneTask().execute();
        }
    }

    /**
     * The same animation-list resource is set in both branches, and the cast needs that resource
     * to be an AnimationDrawable. The flag decides only whether the animation is started or
     * stopped.
     */
    private void applyMusicIconAnim(ImageView imageView, boolean isPlaying) {
        if (!isAdded()) {
            return;
        }
        if (imageView != null) {
            int animRes = R.drawable.anim_music_white;
            if (!isPlaying) {//stop animation and set to default picture
                imageView.setImageResource(animRes);
                AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
                anim.stop();
            } else {
                imageView.setImageResource(animRes);
                AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
                anim.start();
            }
        }
    }

    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // The selected child gets the larger size and every other visible child the normal
            // one. Child indexes are relative to the first visible position: with position 12 and
            // first visible 10, child 2 is enlarged.
            if (isAdded()) {
                int selectItemSize = getResources().getDimensionPixelSize(R.dimen.scene_item_select);
                int normalItemSize = getResources().getDimensionPixelSize(R.dimen.scene_item_normal);
                int count = adapterView.getChildCount();
                int pos = position - adapterView.getFirstVisiblePosition();
                for (int j = 0; j < count; j++) {
                    if (j == pos) {
                        adapterView.getChildAt(j).setLayoutParams(new Gallery.LayoutParams(selectItemSize, selectItemSize));
                    } else {
                        adapterView.getChildAt(j).setLayoutParams(new Gallery.LayoutParams(normalItemSize, normalItemSize));
                    }
                    int tempPos = (adapterView.getFirstVisiblePosition() + j) % 5;//兼容4个主题的设备
                    // Guards against a list shorter than the slot index, as getView does: a load
                    // refills the list while a selection is still pending.
                    if (tempPos >= sceneItems.size()) {
                        continue;
                    }
                    // The play icon shows only on the slot whose album matches the album config of
                    // the current sleep-aid music, never on slot 4. For single tracks from the
                    // music platform (helper type not 12) it follows musicIsPlaying alone;
                    // otherwise it also needs the manager to be CONNECTED.
                    SceneItem item = sceneItems.get(tempPos);
                    ImageView ivPlayStatus = (ImageView) adapterView.getChildAt(j).findViewById(R.id.iv_play_status);
                    if (mSleepManager.getCurSleepAidAlbumMusic() != null && mSleepManager.getCurSleepAidAlbumMusic().musicFromConfig != null && mSleepManager.getCurSleepAidAlbumMusic().musicFromConfig.id == item.albumId && tempPos != 4) {
                        if (mSleepManager.getCurSleepAidAlbumMusic().isXMLYMusic() && sleepHelperDeviceType != 12) {//当前为喜马拉雅单曲
                            if (mSleepManager.musicIsPlaying(null)) {
                                ivPlayStatus.setVisibility(View.VISIBLE);
                                applyMusicIconAnim(ivPlayStatus, true);
                            } else {
                                ivPlayStatus.setVisibility(View.GONE);
                                applyMusicIconAnim(ivPlayStatus, false);
                            }
                        } else {
                            if (mSleepManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                                LogUtil.logTemp("助眠音乐是否在播:" + mSleepManager.musicIsPlaying(null) + "是否手机播放:" + mSleepManager.isMusicPhonePlay());
                                if (mSleepManager.musicIsPlaying(null)) {
                                    ivPlayStatus.setVisibility(View.VISIBLE);
                                    applyMusicIconAnim(ivPlayStatus, true);
                                } else {
                                    ivPlayStatus.setVisibility(View.GONE);
                                    applyMusicIconAnim(ivPlayStatus, false);
                                }
                            } else {
                                ivPlayStatus.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        ivPlayStatus.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (isAdded()) {
                // The update check runs only while GlobalInfo.getSceneStatus() is false. Helper
                // type -1 or 20000 falls back to the monitor device type; if checkUpdate returns
                // true the click is dropped.
                if (!GlobalInfo.getSceneStatus()) {
                    short dType = sleepHelperDeviceType;
                    if (dType == -1 || dType == 20000) {
                        dType = monitorDeviceType;
                    }
                    if (CheckUpdateUtil.checkUpdate(mActivity, dType)) {
                        return;
                    }
                }
                if (sceneItems.size() == 0) {
                    return;
                }
                // The click time is written synchronously with commit before any navigation,
                // including taps on the "more themes" slot.
                mSp.edit().putLong("scene_music_time", System.currentTimeMillis()).commit();
                int tempPos = position % 5;
                if (tempPos == 4) {
                    // Every loaded album id is passed on so the theme screen can leave out albums
                    // already on the carousel.
                    Intent intent = new Intent(mActivity, SleepTheme2Activity.class);
                    long[] ablumIds = new long[sceneItems.size()];
                    for (int j = 0; j < sceneItems.size(); j++) {
                        ablumIds[j] = sceneItems.get(j).albumId;
                    }
                    intent.putExtra("exclude_ablums_ids", ablumIds);
                    startActivity(intent);
                } else {
                    // A tap on any item other than the one currently selected is ignored here.
                    if (position != gallery.getSelectedItemPosition()) {
                        return;
                    }
                    SceneItem sceneItem = sceneItems.get(tempPos);
                    ImageView imageView = (ImageView) view.findViewById(R.id.iv_play_status);
                    // If the icon is showing and music is playing on the device rather than the
                    // phone, the tap is marked as not playing. Otherwise the next screen is asked
                    // to play.
                    if (imageView != null && imageView.getVisibility() == View.VISIBLE && mSleepManager.musicIsPlaying(null) && !mSleepManager.isMusicPhonePlay()) {
                        LogUtil.e(TAG, "===音乐不播放====:" + imageView);
                        sceneItem.needPlay = false;
                    } else {
                        LogUtil.e(TAG, "===音乐播放====");
                        sceneItem.needPlay = true;
                    }
                    if (GlobalInfo.getSceneStatus() && SceneUtils.hasNox1() && sceneItem.channelId == 1000) {
                        DialogUtil.showWarningTips(mActivity, getString(R.string.Nox1_no_xmla_detail2), getString(R.string.confirm));
                    } else {
                        // Called only to refresh selectScenePos before it is logged and used by
                        // later screens.
                        getRealSceneItemPosition();
                        // The default album is stored per helper type and per user; for type 24
                        // the key is "default_album_id_24", and 0 is used when nothing has been
                        // stored.
                        String key = "default_album_id_" + (int) sleepHelperDeviceType;
                        startedAlbumId = SPUtils.getWithUserId(key, 0L);
                        boolean needPlayMusic = true;
                        LogUtil.log(TAG + " onItemClick startedAlbumId:" + startedAlbumId + ",selPos:" + selectScenePos + ",sceneStatus:" + GlobalInfo.getsSleepHelperDeviceLineState() + ",needPlayMusic:" + needPlayMusic);
                        LogUtil.e(TAG,"====sceneItem.albumId===:"+sceneItem.albumId);
                        LogUtil.e(TAG,"=====sceneItem.channelId ===:"+sceneItem.channelId );
                        // Switching to a different album stops the music and empties both track
                        // lists of the current album. For the same album, music stops only when
                        // the playing config points to another album.
                        if (startedAlbumId != sceneItem.albumId) {
                            mSleepManager.musicStop(null, false);
                            if (mSleepManager.getCurSleepAidAlbumMusic() != null) {
                                mSleepManager.getCurSleepAidAlbumMusic().sleepMusicList.clear();
                                mSleepManager.getCurSleepAidAlbumMusic().xmlyTracks.clear();
                            }
                        } else {
                            if (mSleepManager.getCurSleepAidAlbumMusic() != null && mSleepManager.getCurSleepAidAlbumMusic().musicFromConfig != null && sceneItem.albumId != mSleepManager.getCurSleepAidAlbumMusic().musicFromConfig.id) {
                                LogUtil.logTemp(TAG + "播放本地音乐，再播放FM音乐，再切回本地音乐,当前sleepace音乐列表:" + mSleepManager.getCurSleepAidAlbumMusic().sleepMusicList + "/n当前喜马拉雅音乐列表：" + mSleepManager.getCurSleepAidAlbumMusic().xmlyTracks);
                                mSleepManager.musicStop(null, false);
                            }
                        }
                        mainActivity.sceneItem = sceneItem;
                        if (sceneItem.channelId == 1000 || sceneItem.channelId == 1001) {
                            // Music has already been stopped above, so choosing cancel in this
                            // dialog leaves it stopped and stays on the home screen.
                            DialogUtil.showTipsPlayOnlineMusic(mActivity, new DialogUtil.LiuliangOperation() {
                                @Override
                                public void onConfirm() {
                                    mainActivity.go2SleepFragment(false);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                        } else {
                            mainActivity.go2SleepFragment(false);
                        }
                    }
                }
            }
        }
    };

    private AdapterView.OnItemClickListener onCourseItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dispatch by course type. H5 and external links pass their URL straight to
            // checkContentStatus, while picture and video courses build a URL from a descriptor
            // page plus query parameters. Each branch does nothing when its URL is empty.
            TutorialBean.DataBean.RecordListBean items = mRecordListBeanList.get(position);
            LogUtil.eThrowable(TAG, "===items==:" + items);
            if (items != null) {
                LogUtil.eThrowable(TAG, "===url==:" + items.getDetailUrl());
                int type = items.getType();
                if (type == MUSIC_COURSE) {
                    Intent intent = new Intent(mActivity, CourseDetailActivity.class);
                    intent.putExtra("channelId", items.getChannelId());
                    intent.putExtra("tutoriaId", items.getTutorialId());
                    intent.putExtra("url_content", items.getContent());
                    startActivity(intent);
                } else if (type == H5_LINK) {
                    String url = mRecordListBeanList.get(position).getDetailUrl();
                    if (!TextUtils.isEmpty(url)) {
                        int status = mRecordListBeanList.get(position).getContentStatus();
                        String tutorialId = items.getTutorialId();
                        SleepUtil.checkContentStatus(mActivity, url, status, 200, null, H5_LINK, tutorialId);
                    }
                } else if (type == PICTURE_COURSE) {
                    String url = SleepUtil.getDescUrl("course_pic");
                    if (!TextUtils.isEmpty(url)) {
                        // Example: with language "en", channel 7 and tutorial 42, the suffix is
                        // "?&lang=en&musicChannel=7&tutorialId=42&plat=android".
                        url += "?&lang=" + SleepUtil.getLanguage() + "&musicChannel=" + items.getChannelId() + "&tutorialId=" + items.getTutorialId() + "&plat=android";
                        Intent intent = new Intent(mActivity, PictureVideoCourseActivity.class);
                        intent.putExtra("channelId", items.getChannelId());
                        intent.putExtra("tutoriaId", items.getTutorialId());
                        intent.putExtra("url_content", url);
                        startActivity(intent);
                    }
                } else if (type == VIEDIO_COURSE) {
                    String url = SleepUtil.getDescUrl("course_video");
                    if (!TextUtils.isEmpty(url)) {
                        url += "?&lang=" + SleepUtil.getLanguage() + "&musicChannel=" + items.getChannelId() + "&tutorialId=" + items.getTutorialId() + "&plat=android";
                        int status = mRecordListBeanList.get(position).getContentStatus();
                        String tutorialId = items.getTutorialId();
                        SleepUtil.checkContentStatus(mActivity, url, status, 200, null, VIEDIO_COURSE, tutorialId);
                    }
                } else if (type == EXTERNAL_LINK) {//跳转外部链接
                    String url = mRecordListBeanList.get(position).getContent();
                    if (!TextUtils.isEmpty(url)) {
                        String tutorialId = items.getTutorialId();
                        int status = mRecordListBeanList.get(position).getContentStatus();
                        SleepUtil.checkContentStatus(mActivity, url, status, 200, null, EXTERNAL_LINK, tutorialId);
                    }
                }
            }
        }
    };
    /**
     * Created in initSleepScene and set to null in onDestroyView; code that uses it after that
     * point checks isAdded first.
     */
    private SceneAdapter adapter;

    //load all of albums for this sleep aid device type
    class LoadAllSceneTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showLoading(R.string.waiting);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Requests albums 0 to 100 for the helper device; the parser stores them in
            // JsonParser.allSceneMusicData. Any exception, network or parsing, is logged and the
            // task ends quietly with no data.
            try {
                short sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("top", 1);
                args.put("deviceType", sleepHelperDeviceType);
                args.put("sceneId", 100);
                args.put("startNum", 0);
                args.put("endNum", 100);
                String albumInfo = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SLEEP_THEME_ALBUM_LIST2, args, true);
                LogUtil.e(TAG, "LoadAllSceneTask albumInfo:" + albumInfo);
                JsonParser.parseAllSceneMusic(albumInfo);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.log(TAG + " LoadSceneTask err:" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aBoolean) {
            super.onPostExecute(aBoolean);
            // The loading view is hidden only while the fragment is still attached.
            if (isAdded()) {
                hideLoading();
            }
        }
    }

    class LoadSceneTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showLoading(R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean b = false;
            try {
                short sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("top", 1);
                args.put("deviceType", sleepHelperDeviceType);
                args.put("sceneId", 100);
                args.put("startNum", 0);
                // Only the first few albums are requested for the carousel, while LoadAllSceneTask
                // asks for up to 100.
                args.put("endNum", 3);
                String albumInfo = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SLEEP_THEME_ALBUM_LIST2, args, true);
                // A null reply falls back to the album JSON cached for this user and helper type,
                // for example "user_album_list_24". This task reads that cache but never writes
                // it.
                if (albumInfo == null) {
                    albumInfo = SPUtils.getWithUserId("user_album_list_" + (int) sleepHelperDeviceType, "");
                }
                LogUtil.log(TAG + " LoadSceneTask args:" + args);
                LogUtil.e(TAG, "LoadSceneTask albumInfo:" + albumInfo);
                b = JsonParser.parseAlbumInfo(albumInfo);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.log(TAG + " LoadSceneTask err:" + e.getMessage());
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (isAdded()) {
                hideLoading();
                // b starts false and stays false on any exception, so the adapter is only
                // refreshed and the selection restored after a successful parse.
                if (aBoolean) {
                    adapter.notifyDataSetChanged();
                    gallery.setSelection(selectScenePos);
                }
            }

        }
    }

    class LoadCourseTask extends AsyncTask<Void, Void, TutorialBean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected TutorialBean doInBackground(Void... voids) {
            short sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
            Map<String, Object> summaryArgs = new HashMap<String, Object>();
            summaryArgs.put("deviceType", sleepHelperDeviceType);
            summaryArgs.put("startNum", 0);
            summaryArgs.put("endNum", 100);

            String summaryResult = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_TUTORIAL_SUMMARY2, summaryArgs, true);
            LogUtil.e(TAG , "deviceType:"+sleepHelperDeviceType+"----summaryResult:"+summaryResult);
            // A null reply falls back to the cached copy under "user_course_list_<type>". Any
            // non-empty result, from the network or from the cache, is then written back to the
            // same key.
            if (summaryResult == null) {
                summaryResult = SPUtils.getWithUserId("user_course_list_" + (int) sleepHelperDeviceType, "");
                LogUtil.e(TAG, "summaryResult为空获取的数据：" + summaryResult);
            }
            Gson gson = new Gson();
            TutorialBean bean = null;
            try {
                if (!TextUtils.isEmpty(summaryResult)) {
                    LogUtil.e(TAG, "====summaryResult不为空保存数据======");
                    SPUtils.saveWithUserId("user_course_list_" + (int) SceneUtils.getSleepHelpDeviceType(100), summaryResult);
                }
                // Malformed JSON makes Gson throw; the exception is caught and null is returned,
                // which leaves the course list empty after onPostExecute.
                bean = gson.fromJson(summaryResult, TutorialBean.class);
            } catch (Exception e) {
                LogUtil.e("TAG", "gson error");
            }
            return bean;
        }

        @Override
        protected void onPostExecute(TutorialBean tutorialBean) {
            super.onPostExecute(tutorialBean);
            List<TutorialBean.DataBean.RecordListBean> recordListBeanList = null;
            if (tutorialBean != null && tutorialBean.getData() != null) {
                recordListBeanList = tutorialBean.getData().getRecordList();
                LogUtil.e(TAG, "recordListBeanList:" + recordListBeanList.size());
            }
            // Cleared before the null check, so a failed load also empties any list shown before.
            mRecordListBeanList.clear();
            if (recordListBeanList != null && recordListBeanList.size() > 0) {
                for (int i = 0; i < recordListBeanList.size(); i++) {
                    int chanelId = recordListBeanList.get(i).getChannelId();
                    int type = recordListBeanList.get(i).getType();
                    // Drops entries with a new music channel id or a new course type. Example: [A,
                    // B, C, D] with B and C flagged removes B at index 1, steps back, removes C,
                    // which has moved to index 1, and keeps D, giving [A, D].
                    if (MusicUtils.isNewMusicChanelId(chanelId) || CourseUtils.isNewCourseType(type)) {
                        recordListBeanList.remove(i);
                        // 删除后下一项移到当前位置，需重新检查
                        i--;
                    }
                }
                mRecordListBeanList.addAll(recordListBeanList);
            }
            hideLoading();
            // courseAdapter is null once onDestroyView has run, so a task that finishes late skips
            // the refresh.
            if (courseAdapter != null) {
                courseAdapter.notifyDataSetChanged();
            }
        }

    }

    public class CourseAdapter extends BaseAdapter {
        /**
         * The same placeholder picture stands in while loading, for an empty URL and after a
         * failure; images are cached in memory and on disk.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.index_pic_spread_loading).showImageForEmptyUri(R.drawable.index_pic_spread_loading).showImageOnFail(R.drawable.index_pic_spread_loading).cacheInMemory(true).cacheOnDisc(true).build();

        @Override
        public int getCount() {
            return mRecordListBeanList.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecordListBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CourseViewHolder courseViewHolder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_home_course_item, null);
                courseViewHolder = new CourseViewHolder();
                courseViewHolder.mTitle = (TextView) convertView.findViewById(R.id.tv_course_title);
                courseViewHolder.mDescription = (TextView) convertView.findViewById(R.id.tv_course_description);
                courseViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.iv_course_bg);

                // The image spans the screen width and is capped at a third of it in height: on a
                // 1080-pixel-wide screen, 360 pixels.
                int screenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
                ViewGroup.LayoutParams lp = courseViewHolder.mImageView.getLayoutParams();
                lp.width = screenWidth;
                int ratio = 3;
                courseViewHolder.mImageView.setMaxWidth(screenWidth);
                courseViewHolder.mImageView.setMaxHeight(screenWidth / ratio);
                convertView.setTag(courseViewHolder);
            } else {
                courseViewHolder = (CourseViewHolder) convertView.getTag();
            }
            TutorialBean.DataBean.RecordListBean items = mRecordListBeanList.get(position);
            String picUrl = items.getPic();
            courseViewHolder.mDescription.setText(items.getTutorialSubtitle());
            courseViewHolder.mTitle.setText(items.getTutorialTitle());
            // Without a url, a recycled view shows the placeholder.
            if (!TextUtils.isEmpty(picUrl)) {
                ImageLoader.getInstance().displayImage(picUrl, courseViewHolder.mImageView, options);
            } else {
                courseViewHolder.mImageView.setImageResource(R.drawable.index_pic_spread_loading);
            }
            return convertView;
        }
    }

    private class CourseViewHolder {
        public TextView mDescription;
        public TextView mTitle;
        public ImageView mImageView;
    }

    private class ViewHolder {
        public ImageView ivIcon;
        public ImageView iv_play_status;
        public ImageView ivImg;
        public TextView tvTitle;
    }

    class SceneAdapter extends BaseAdapter {
        private LayoutInflater inflater = getActivity().getLayoutInflater();
        private DisplayImageOptions options;

        /**
         * The corner dimension feeds RoundedBitmapDisplayer, so album pictures loaded through this
         * adapter get rounded corners; placeholders set with setImageResource do not.
         */
        public SceneAdapter() {
            int corner = getResources().getDimensionPixelSize(R.dimen.scene_item_corner);
            options = new DisplayImageOptions.Builder().showStubImage(R.drawable.homefragment_album_item_load_fail).showImageForEmptyUri(R.drawable.homefragment_album_item_load_fail).showImageOnFail(R.drawable.homefragment_album_item_load_fail).cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(corner)).build();
        }

        @Override
        public int getCount() {
            // With five or more items the count is Integer.MAX_VALUE, so the gallery scrolls
            // without end and positions map to slots 0 to 4 through % 5. With 3 items the count is
            // 3 and there is no wrap or "more themes" slot. Items past index 4 are never shown.
            return sceneItems.size() > 4 ? Integer.MAX_VALUE : sceneItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Callers pass the slot index, not the raw gallery position, which can be far beyond
            // the list size.
            return sceneItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_scene_item, null);
                holder = new ViewHolder();
                holder.ivImg = (ImageView) convertView.findViewById(R.id.iv_img);
                holder.iv_play_status = (ImageView) convertView.findViewById(R.id.iv_play_status);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int tempPos = position % 5;//兼容4个主题的设备
            if (tempPos < sceneItems.size()) {
                SceneItem item = (SceneItem) getItem(tempPos);
                if (item != null) {
                    // When there is no icon URL, any pending Picasso request for this recycled
                    // view is cancelled first, so an older load cannot replace the fallback icon.
                    if (!TextUtils.isEmpty(item.indexPageIconUrl)) {
                        Picasso.with(mActivity).load(item.indexPageIconUrl).error(R.drawable.index_icon_pagemiddle).into(holder.ivIcon);
                    } else {
                        Picasso.with(mActivity).cancelRequest(holder.ivIcon);
                        holder.ivIcon.setImageResource(R.drawable.index_icon_more_album);
                    }
                    if (tempPos == 4) {//5th item is more
                        holder.tvTitle.setText(R.string.more_theme);
                        holder.ivImg.setImageResource(R.drawable.homefragment_album_item_bg);
                        // INVISIBLE rather than GONE keeps the icon's space in the layout on the
                        // "more themes" slot.
                        holder.iv_play_status.setVisibility(View.INVISIBLE);
                    } else {
                        holder.tvTitle.setText(item.albumName);
                        if (!TextUtils.isEmpty(item.indexPageImgUrl)) {
                            ImageLoader.getInstance().displayImage(item.indexPageImgUrl, holder.ivImg, options);
                        } else {
                            holder.ivImg.setImageResource(R.drawable.homefragment_album_item_load_fail);
                        }
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Checked in order: the banner first, then a last report with analysis data (its Nox1 variant
     * before its Z400T / 502T variant), then environment-only headers, then plain tips. Example:
     * no banner, a report with analysis, no Nox1 but a Z400T gives
     * HEADER_TYPE_REPORT_TEMP_HUMIDITY.
     */
    public int getHeaderType() {
        // url is only ever assigned in initBannerData, which clears it first.
        if (!TextUtils.isEmpty(url)) {
            return HEADER_TYPE_BANNER;
        }
        // Refreshes dataBean on each call, even when the result is not a report header.
        dataBean = SceneUtils.getLastReportData();
        if (dataBean != null) {
            Analysis analysis = dataBean.getAnaly();
            if (analysis != null) {
                if (SceneUtils.hasNox1()) {
                    return HEADER_TYPE_REPORT_ENVIRONMENT;
                }
                if (SceneUtils.hasZ400T() || SceneUtils.hasSleepDotB502T()) {
                    return HEADER_TYPE_REPORT_TEMP_HUMIDITY;
                }
                return HEADER_TYPE_REPORT;
            }
        }
        if (SceneUtils.hasNox1()) {
            return HEADER_TYPE_ENVIRONMENT;
        }
        if (SceneUtils.hasZ400T() || SceneUtils.hasSleepDotB502T()) {
            return HEADER_TYPE_TEMP_HUMIDITY;
        }
        return HEADER_TYPE_TIPS;
    }

    private boolean AidDeviceChangedIsChange;

    private void initHeaderView() {
        // The banner JSON cached in preferences is parsed before getHeaderType runs, because a
        // non-empty banner URL decides the header type.
        mBannerInfos = mSp.getString("value_banner", null);
        initBannerData(mBannerInfos);

        int headerType = getHeaderType();
        LogUtil.log(TAG + " initHeaderView  headerType:" + headerType);
        // The previous header is removed first. inflate with a root attaches the new layout and
        // returns headerLayout itself, so headerView in each case is the container and the
        // findViewById calls search the new children.
        headerLayout.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View headerView;
        switch (headerType) {
            case HEADER_TYPE_BANNER:
                headerView = inflater.inflate(R.layout.view_fragment_adpage, headerLayout);
                mIVBan = (ImageView) headerView.findViewById(R.id.scenes_adpage_fragment_iv);
                mIVBan.setScaleType(ImageView.ScaleType.FIT_XY);
                DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
                ImageLoader.getInstance().displayImage(url, mIVBan, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });

                // Without click content, no click listener is set on the banner picture.
                if (!TextUtils.isEmpty(mClickUrlContent)) {
                    mIVBan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SleepUtil.checkContentStatus(getActivity(), mClickUrlContent, BannerContentStatus, 0, null);
                        }
                    });
                }

                break;
            case HEADER_TYPE_TIPS:
                headerView = inflater.inflate(R.layout.view_fragment_scene_no_data_head, headerLayout);
                TextView mTvTips = (TextView) headerView.findViewById(R.id.tv_tips);
                mTvTips.setText(content);

                break;
            case HEADER_TYPE_REPORT:
                headerView = inflater.inflate(R.layout.view_fragment_scenes_head, headerLayout);
                TextView mTvScore = (TextView) headerView.findViewById(R.id.textView);
                TextView mTvHour = (TextView) headerView.findViewById(R.id.tv_hour);
                TextView mTvMinu = (TextView) headerView.findViewById(R.id.tv_minute);
                TextView mDeepSleep = (TextView) headerView.findViewById(R.id.deep_sleep_proportion);
                Analysis analysis = dataBean.getAnaly();
                duration = analysis.getDuration();
                scale = analysis.getScale();
                mdDeepSleepPerc = analysis.getMdDeepSleepPerc();
                startTime = analysis.getStartTime();
                // Duration is split into hours and minutes: 450 gives 7 and 30.
                hour = duration / 60;
                min = duration % 60;
                mTvScore.setText("" + scale);
                mTvHour.setText("" + hour);
                mTvMinu.setText("" + min);
                mDeepSleep.setText("" + mdDeepSleepPerc);
                // Tapping opens the report tab for the night that starts at the analysis start
                // time.
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.changeTab(MainActivity.TAB_REPORT);
                        activity.setDayReport(1, startTime);
                    }
                });
                break;
            case HEADER_TYPE_ENVIRONMENT:
                headerView = inflater.inflate(R.layout.layout_header_homefragment_environment, headerLayout);
                tempLoading = headerView.findViewById(R.id.iv_temp_anim);
                humidityLoading = headerView.findViewById(R.id.iv_humidity_anim);
                noiseLoading = headerView.findViewById(R.id.iv_noise_anim);
                illuminLoading = headerView.findViewById(R.id.iv_illumination_anim);
                tvTemp = (TextView) headerView.findViewById(R.id.tv_temp);
                tvHumidity = (TextView) headerView.findViewById(R.id.tv_humidity);
                tvNoise = (TextView) headerView.findViewById(R.id.tv_noise);
                tvIllumination = (TextView) headerView.findViewById(R.id.tv_illumination);
                TextView tvTempUnit = (TextView) headerView.findViewById(R.id.tv_temp_unit);
                initTempUnitView(tvTempUnit);
                clickGo2Envir(headerView);
                break;
            case HEADER_TYPE_REPORT_ENVIRONMENT:
                headerView = inflater.inflate(R.layout.layout_header_homefragment_report_environment, headerLayout);
                tempLoading = headerView.findViewById(R.id.iv_temp_anim);
                humidityLoading = headerView.findViewById(R.id.iv_humidity_anim);
                noiseLoading = headerView.findViewById(R.id.iv_noise_anim);
                illuminLoading = headerView.findViewById(R.id.iv_illumination_anim);
                tvTemp = (TextView) headerView.findViewById(R.id.tv_temp);
                tvHumidity = (TextView) headerView.findViewById(R.id.tv_humidity);
                tvNoise = (TextView) headerView.findViewById(R.id.tv_noise);
                tvIllumination = (TextView) headerView.findViewById(R.id.tv_illumination);
                TextView tvTempUnit2 = (TextView) headerView.findViewById(R.id.tv_temp_unit);
                initTempUnitView(tvTempUnit2);
                TextView mTvScore2 = (TextView) headerView.findViewById(R.id.textView);
                scale = dataBean.getAnaly().getScale();
                startTime = dataBean.getAnaly().getStartTime();
                mTvScore2.setText("" + scale);
                mTvScore2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.changeTab(MainActivity.TAB_REPORT);
                        activity.setDayReport(1, startTime);
                    }
                });
                View environmentLayout = headerView.findViewById(R.id.layout_environment);
                clickGo2Envir(environmentLayout);
                break;
            case HEADER_TYPE_REPORT_TEMP_HUMIDITY:
                headerView = inflater.inflate(R.layout.layout_header_homefragment_report_z400t, headerLayout);
                tempLoading = headerView.findViewById(R.id.iv_temp_anim);
                humidityLoading = headerView.findViewById(R.id.iv_humidity_anim);
                tvTemp = (TextView) headerView.findViewById(R.id.tv_temp);
                tvHumidity = (TextView) headerView.findViewById(R.id.tv_humidity);
                TextView tvTempUnit3 = (TextView) headerView.findViewById(R.id.tv_temp_unit);
                initTempUnitView(tvTempUnit3);
                // Only the temperature/humidity layouts have the refresh icon and the last-sync
                // text, and these two cases are the only places those fields are assigned.
                ivRefresh = (ImageView) headerView.findViewById(R.id.iv_refresh);
                tvRefreshTime = (TextView) headerView.findViewById(R.id.tv_refresh);
                View refreshView = headerView.findViewById(R.id.layout_refresh);
                refreshView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshEnvir();
                    }
                });
                TextView mTvScore3 = (TextView) headerView.findViewById(R.id.textView);
                Analysis analysis3 = dataBean.getAnaly();
                scale = analysis3.getScale();
                startTime = analysis3.getStartTime();
                mTvScore3.setText("" + scale);
                mTvScore3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.changeTab(MainActivity.TAB_REPORT);
                        activity.setDayReport(1, startTime);
                    }
                });

                clickGo2Envir(headerView);
                break;
            case HEADER_TYPE_TEMP_HUMIDITY:
                headerView = inflater.inflate(R.layout.layout_header_homefragment_z400t, headerLayout);
                tempLoading = headerView.findViewById(R.id.iv_temp_anim);
                humidityLoading = headerView.findViewById(R.id.iv_humidity_anim);
                tvTemp = (TextView) headerView.findViewById(R.id.tv_temp);
                tvHumidity = (TextView) headerView.findViewById(R.id.tv_humidity);
                TextView tvTempUnit4 = (TextView) headerView.findViewById(R.id.tv_temp_unit);
                initTempUnitView(tvTempUnit4);
                ivRefresh = (ImageView) headerView.findViewById(R.id.iv_refresh);
                tvRefreshTime = (TextView) headerView.findViewById(R.id.tv_refresh);
                View refreshView2 = headerView.findViewById(R.id.layout_refresh);
                refreshView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshEnvir();
                    }
                });
                clickGo2Envir(headerView);
                break;
        }
    }

    private void clickGo2Envir(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, WebViewActivity.class);
                // The ambient-data help page is loaded as a full URL from SleepUtil.getDescUrl, so
                // no host is prefixed.
                intent.putExtra("extra_url", SleepUtil.getDescUrl("ambient"));
                intent.putExtra("extra_need_host", false);
                intent.putExtra("extra_describe_url", true);
                startActivity(intent);
            }
        });
    }

    private void refreshEnvir() {
        // With Bluetooth off the user is only asked to enable it, and no reading is requested this
        // time.
        if (!BluetoothUtil.isBluetoothEnabled()) {
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enabler, 2457);
        } else {
            // One full turn per second around the icon centre, repeated until initEnvirData clears
            // the animation when a reading or its cached value arrives.
            RotateAnimation rotate = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF,
                    0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setInterpolator(new LinearInterpolator()); // linear_interpolator
            rotate.setDuration(1000); // one_second
            rotate.setRepeatCount(RotateAnimation.INFINITE);
            if (ivRefresh != null) {
                ivRefresh.startAnimation(rotate);
            }
            tvRefreshTime.setText(R.string.syncing);
            // Makes the next failed environment reply in mBaseCallBack show the connect-fail
            // dialog once; that handler resets the flag.
            showFailTips = true;//只有手动刷新时才需要弹出连接失败提示框
            seeEnvironmentDataIfNeed();
        }
    }

    private void initTempUnitView(TextView tvUnit) {
        // Preference value 1 means Celsius and 2 Fahrenheit; any other value leaves the unit text
        // as the layout set it.
        int UnitTemp = SPUtils.getWithUserId("the_temperature_unit", 1);
        if (UnitTemp == 1) {//软件的单位切换
            tvUnit.setText("℃");
        } else if (UnitTemp == 2) {
            tvUnit.setText("℉");
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Handles the replies of downHistory. Message 65535 reports success with reason 0,
            // message 100 reports failure, and message 0 is decided by its arguments below.
            switch (msg.what) {
                case 65535:
                    hideLoading();
                    showReportResult(true, 0);
                    break;
                case 0:
                    hideLoading();
                    int arg1 = msg.arg1;
                    int arg2 = msg.arg2;
                    LogUtil.log(TAG + " handler report download arg1:" + arg1 + ",arg2:" + arg2);
                    // Nothing is shown when both arguments are 65535. arg2 == 0 gives reason 0;
                    // equal positive arguments, for example 3 and 3, give reason 3; unequal ones
                    // such as 2 and 3 show nothing.
                    if (arg1 != 65535 || arg2 != 65535) {
                        if (arg2 == 0) {
                            showReportResult(true, 0);
                        } else if (arg1 == arg2 && arg1 > 0) {
                            showReportResult(true, 3);
                        }
                    }
                    break;
                case 100:
                    hideLoading();
                    showReportResult(false, 256);
                    break;
            }
        }
    };

    private boolean showFailTips = false;

    private void showReportResult(boolean isSuccess, int reason) {
        // Shows a result only while the activity is alive, the fragment is attached, the scene is
        // not running and GlobalInfo's show flag is set. The flag is then cleared, so further
        // results are dropped until it is set again.
        if (ActivityUtil.isActivityAlive(mActivity) && isAdded()) {
            hideLoading();
            if (!GlobalInfo.getSceneStatus() && GlobalInfo.isShowReportResult()) {
                hideReportTips();
                GlobalInfo.setShowReportResult(false);
                int errColor = getResources().getColor(R.color.COLOR_7);
                if (!isSuccess) {//fail
                    // A failure resets the stored report start time to 0, and tapping the tip
                    // opens a help page chosen by the monitor device type. For types outside the
                    // listed ones no URL extra is set.
                    SPUtils.saveWithUserId("report_start_time", 0);
                    showReportTips(getString(R.string.sleep_report_fail), errColor, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideReportTips();
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            if (monitorDeviceType == 1 || monitorDeviceType == 9) {
                                intent.putExtra("extra_url", SleepUtil.getDescUrl("reston_no_report"));
                            } else if (monitorDeviceType == 22) {
                                intent.putExtra("extra_url", SleepUtil.getDescUrl("restonz4_no_report"));
                            } else if (monitorDeviceType == 10) {
                                intent.putExtra("extra_url", SleepUtil.getDescUrl("sleepdot_no_report"));
                            } else if (monitorDeviceType == 16 || monitorDeviceType == 17) {
                                intent.putExtra("extra_url", SleepUtil.getDescUrl("sleepdot502t_no_report"));
                            } else if (monitorDeviceType == -1) {
                                intent.putExtra("extra_url", SleepUtil.getDescUrl("app_no_report"));
                            }
                            intent.putExtra("extra_need_host", false);
                            intent.putExtra("extra_describe_url", true);
                            startActivity(intent);
                        }
                    });
                } else {//success
                    // Reason 0 shows a "monitoring too short" tip worded for Reston-type, type 3
                    // and -1 monitors or for sleep dots. Other monitor types get no tip.
                    if (reason == 0) {
                        String tips = null;
                        if (DeviceType.isReston(monitorDeviceType) || monitorDeviceType == 3 || monitorDeviceType == -1) {
                            tips = getString(R.string.monitor_too_short_content);
                            showReportTips(tips, errColor, null);
                        } else if (DeviceType.isSleepDot(monitorDeviceType)) {
                            tips = getString(R.string.sleep_dot_monitor_too_short);
                            showReportTips(tips, errColor, null);
                        }
                    } else {
                        // Any other success reason opens the report tab at the start time just
                        // stored and rebuilds the header, which may now pick a report layout.
                        hideReportTips();
                        SleepDataRemarkDao remark = new SleepDataRemarkDao();
                        int starttime = remark.getSleepData(SleepaceApplication.getInstance().getCurrentUserMemberID());
                        MainActivity activity = (MainActivity) getActivity();
                        activity.changeTab(MainActivity.TAB_REPORT);
                        activity.setDayReport(1, starttime);
                        initHeaderView();
                    }
                }
            }
        }
    }

    private void hideReportTips() {
        if (reportTipsPop != null && reportTipsPop.isShowing()) {
            reportTipsPop.dismiss();
        }
    }

    /**
     * Each call builds a new popup and overwrites reportTipsPop, so hideReportTips can dismiss
     * only the latest one. The popup takes no focus and ignores outside touches, so it stays until
     * the close icon, its listener or hideReportTips closes it.
     */
    private void showReportTips(String tips, int textColor, final View.OnClickListener listener) {
        if (isAdded()) {
            View contentView = LayoutInflater.from(mActivity).inflate(R.layout.pop_report_tips, null);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
            TextView tvTips = (TextView) contentView.findViewById(R.id.tv_tips);
            tvTips.setText(tips);
            tvTips.setTextColor(textColor);
            ImageView ivDelete = (ImageView) contentView.findViewById(R.id.iv_delete);
            reportTipsPop = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reportTipsPop.setFocusable(false);
            reportTipsPop.setOutsideTouchable(false);
            reportTipsPop.setBackgroundDrawable(new BitmapDrawable());
            int statusHeight = SleepUtil.getStatusBarHeight(mActivity);
            View decorView = mActivity.getWindow().getDecorView();
            // Placed at the top of the window and pushed down by the status bar height so it sits
            // just below the bar.
            reportTipsPop.showAtLocation(decorView, Gravity.TOP, 0, statusHeight);
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideReportTips();
                }
            });
        }
    }

    private void updateRealData(RealTimeBean realTimeBean) {
        // Readings are dropped while the fragment is not visible, and only readings with device
        // state 2 are handled.
        if (!mIsVisible) {
            return;
        }
        if (realTimeBean != null && realTimeBean.getDeviceState() == 2) {
            // A null tempLoading means the current header has no environment views, so the header
            // is rebuilt instead; the reading that triggered the rebuild is not shown.
            if (tempLoading == null) {
                initHeaderView();
            } else {
                if (noiseLoading != null) {
                    noiseLoading.setVisibility(View.GONE);
                }
                if (illuminLoading != null) {
                    illuminLoading.setVisibility(View.GONE);
                }
                if (tvNoise != null) {
                    tvNoise.setVisibility(View.VISIBLE);
                }
                if (tvIllumination != null) {
                    tvIllumination.setVisibility(View.VISIBLE);
                }
                // Status 1 shows dashes in every field instead of values.
                if (realTimeBean.getStatus() == 1) {
                    initTemp(-1, false);
                    initHumidity(-1);
                    if (tvNoise != null) {
                        tvNoise.setText("--");
                    }
                    if (tvIllumination != null) {
                        tvIllumination.setText("--");
                    }
                } else {
                    initTemp(realTimeBean.geteTemp(), false);
                    initHumidity(realTimeBean.geteWet());
                    if (tvNoise != null) {
                        tvNoise.setText("" + realTimeBean.geteNoise());
                    }
                    if (tvIllumination != null) {
                        tvIllumination.setText("" + realTimeBean.geteLight());
                    }
                }
            }
        }
    }

    /**
     * 设置温度
     */
    private void initTemp(float temp, boolean showInteger) {
        // tvTemp and tempLoading are assigned in the same header cases, so tempLoading is present
        // whenever tvTemp is. The raw value is in hundredths of a degree Celsius: 2350 gives 23.5,
        // or 74.3 in Fahrenheit after conversion. Negative input shows dashes.
        if (tvTemp != null) {
            tempLoading.setVisibility(View.GONE);
            tvTemp.setVisibility(View.VISIBLE);
            if (temp >= 0) {
                int UnitTemp = SPUtils.getWithUserId("the_temperature_unit", 1);
                float cTemp = temp / 100;
                if (UnitTemp == 2) {
                    cTemp = SleepUtil.eTempC2eTempF(cTemp);
                }
                if (showInteger) {
                    tvTemp.setText(String.format("%d", Math.round(cTemp)));
                } else {
                    // Locale.CHINA fixes the decimal separator to a dot whatever the device
                    // language is.
                    tvTemp.setText(String.format(Locale.CHINA, "%.1f", cTemp));
                }
            } else {
                tvTemp.setText("--");
            }
        }
    }

    private void initHumidity(int humidity) {
        if (tvHumidity != null) {
            humidityLoading.setVisibility(View.GONE);
            tvHumidity.setVisibility(View.VISIBLE);
            // Negative values, such as the -1 default of the cache, show dashes.
            if (humidity >= 0) {
                tvHumidity.setText(String.valueOf(humidity));
            } else {
                tvHumidity.setText("--");
            }
        }
    }

    /**
     * The 24-hour "HH:mm" and the month/day "M/d" formats are created once per fragment and used
     * only on the main thread.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dateFormatZH = new SimpleDateFormat("M/d");

    private void initRefresTime(long time) {
        if (tvRefreshTime != null) {
            // 0 is the cache default and means no sync has been recorded.
            if (time == 0) {
                tvRefreshTime.setText(getString(R.string.last_sync) + " --:--");
            } else {
                // The calendar is moved to midnight, so any time from that moment on counts as
                // today and shows a clock time; older times show a date.
                Calendar cal = TimeUtill.getCalendar(-100);
                cal.set(Calendar.HOUR_OF_DAY, 0);// 时
                cal.set(Calendar.MINUTE, 0); // 分
                cal.set(Calendar.SECOND, 0);// 秒
                cal.set(Calendar.MILLISECOND, 0);//毫秒
                boolean isToday;
                if (time >= cal.getTimeInMillis()) {
                    isToday = true;
                } else {
                    isToday = false;
                }
                Date date = new Date(time);
                if (isToday) {
                    if (TimeUtill.HourIs24()) {
                        tvRefreshTime.setText(getString(R.string.last_sync) + " " + timeFormat.format(date));
                    } else {
                        GregorianCalendar gc = new GregorianCalendar();
                        gc.setTime(date);
                        String str;
                        if (gc.get(Calendar.AM_PM) == 0) {
                            str = getString(R.string.am2);
                        } else {
                            str = getString(R.string.pm2);
                        }
                        // Calendar.HOUR runs from 0 to 11; hour 0 shows as 12 (12:30 PM).
                        int hour = gc.get(Calendar.HOUR) == 0 ? 12 : gc.get(Calendar.HOUR);
                        int min = gc.get(Calendar.MINUTE);
                        tvRefreshTime.setText(getString(R.string.last_sync) + " " + TimeUtill.formatMinute(hour, min) + " " + str);
                    }
                } else {
                    cal.clear();
                    cal.setTime(date);
                    // Calendar.MONTH is zero-based, so 7 March gives month 2 and day 7; Simplified
                    // Chinese shows "3/7" through dateFormatZH instead.
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    if (SleepUtil.isSimpleChinese()) {
                        tvRefreshTime.setText(getString(R.string.last_sync) + " " + dateFormatZH.format(date));
                    } else {
                        tvRefreshTime.setText(getString(R.string.last_sync) + " " + TimeUtill.getMonthName(mainActivity, month) + " " + day);
                    }
                }
            }
        }
    }

    private void initBannerData(String body) {
        // url is reset on every parse, so a banner that is missing or malformed makes
        // getHeaderType fall through to the other headers. content and the sleep-tip fields keep
        // their last values when their arrays are absent.
        url = null;
        if (!TextUtils.isEmpty(body)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(body);
                if (jsonObject.optInt("status") == 0) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data != null) {
                        JSONArray sceneBanner = data.optJSONArray("sceneBanner");
                        if (sceneBanner != null && sceneBanner.length() > 0) {
                            JSONObject sceneBannerObj = (JSONObject) sceneBanner.get(0);
                            if (sceneBannerObj != null) {
                                // getString and getInt throw when a key is missing. The catch
                                // below then ends parsing, but fields already set in this call
                                // keep their values.
                                url = sceneBannerObj.getString("androidPic");
                                mClickUrlContent = sceneBannerObj.optString("content");
                                BannerContentStatus = sceneBannerObj.getInt("contentStatus");
                            }
                        }
                        JSONArray sceneBannerWarmtips = data.optJSONArray("sceneBannerWarmtips");
                        if (sceneBannerWarmtips != null && sceneBannerWarmtips.length() > 0) {
                            content = SceneUtils.getWarms(body);
                        }
                        JSONArray sceneBannerSleeptips = data.optJSONArray("sceneBannerSleeptips");
                        if (sceneBannerSleeptips != null && sceneBannerSleeptips.length() > 0) {
                            // Picks one tip at random: with 4 tips and a random value of 0.73, the
                            // index is 2.
                            int index = (int) (Math.random() * sceneBannerSleeptips.length());
                            JSONObject sceneBannerSleeptipsObj = (JSONObject) sceneBannerSleeptips.get(index);
                            if (sceneBannerSleeptips != null) {
                                String lan = sceneBannerSleeptipsObj.optString("lang");
                                sleeptips = sceneBannerSleeptipsObj.getString("tips");
                                if ("zh-cn".equals(lan)) {
                                    sleeptips = sleeptips;
                                }
                                mSleeptipsUrl = sceneBannerSleeptipsObj.getString("content");
                                SleepAdviceContentStatus = sceneBannerSleeptipsObj.getInt("contentStatus");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerCallback in onResume, so device callbacks only reach this fragment
        // while it is resumed.
        unRegisterCallback();
        hideReportTips();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getSelectSleepDotAlbumIfNeed may change selectScenePos, and refreshAlbumStatus then
        // moves the gallery there, so the two calls must stay in this order.
        registerCallback();
        getSelectSleepDotAlbumIfNeed();
        refreshAlbumStatus();

        //新绑定的助眠设备，显示一次设备引导弹框
        if (bindDevice != null) {
            // The guide shows once: the per-type preference flag must already be true and the
            // device must be the current helper type, and it is then cleared.
            boolean isShowDeviceGuide = mSp.getBoolean("key_home_guide_" + bindDevice.deviceType, false);
            if (isShowDeviceGuide && bindDevice.deviceType == SceneUtils.getSleepHelpDeviceType(100)) {
                LogUtil.e(TAG, "===显示弹框设备类型===：" + bindDevice.deviceType);
                commonDialog = SleepUtil.showNoxGuideDialog("MainActivity", getActivity(), bindDevice);
                mSp.edit().putBoolean("key_home_guide_" + bindDevice.deviceType, false).commit();

            }
        }

        if (!GlobalInfo.user.hasNox() && MainActivity.STATUS_SHOW_GUIDE_DIALOG) {
            showGuideDialog();
        }
        // The alarm reminder is shown once, after 500 ms. GlobalInfo.mNoStartAlarmShow is cleared
        // right away, and the delayed run checks isAdded because the fragment may have gone by
        // then.
        if (SceneUtils.getAlarmDeviceType(100) == -1 && GlobalInfo.getSceneStatus() && !GlobalInfo.isPhoneAlarmValid() && GlobalInfo.mNoStartAlarmShow) {//主页面提示没开启闹钟
            GlobalInfo.mNoStartAlarmShow = false;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        showReportTips(getString(R.string.alarm_restart_home), getResources().getColor(R.color.COLOR_7), null);
                    }
                }
            }, 500);
        }
        String log = TAG + " onResume stopSceneFromMoreTheme:" + stopSceneFromMoreTheme;
        LogUtil.logTemp(log);
        if (stopSceneFromMoreTheme) {
            stopSceneFromMoreTheme = false;
            downLoadReport();
        }
        // A connected manager is asked for fresh readings; otherwise temperature/humidity headers
        // show the cached values and the time of the last sync.
        if (mSleepManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            seeEnvironmentDataIfNeed();
        } else {
            int headerType = getHeaderType();
            if (headerType == HEADER_TYPE_TEMP_HUMIDITY || headerType == HEADER_TYPE_REPORT_TEMP_HUMIDITY) {
                initEnvirDataWithCache();
            }
        }
        // The banner data is parsed again after 500 ms, which updates url and the tip fields but
        // does not rebuild the header.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBannerInfos = mSp.getString("value_banner", null);
                initBannerData(mBannerInfos);
            }
        }, 500);
    }

    private void showGuideDialog() {
        // The flag is written before the dialog is shown, so the guide appears at most once, even
        // if the dialog is dismissed at once. The dialog is placed a third of the way down the
        // screen.
        boolean isFirstInScene = mSp.getBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_SCENE, true);
        if (isFirstInScene) {
            GuideDialogUtils guideDialog = new GuideDialogUtils(mActivity);
            int temp;
            if (GlobalInfo.user.hasSleepHelperDevice()) {
                temp = R.string.guide_app_1;
            } else {
                temp = R.string.guide_app_2;
            }
            mSp.edit().putBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_SCENE, false).commit();
            guideDialog.showDialog(this, 0, mActivity.getWindowManager().getDefaultDisplay().getHeight() / 3, mActivity.getResources().getString(temp), R.drawable.device_pic_guideline, 1);
        }
    }

    private BaseCallback mBaseCallBack = new BaseCallback() {

        @Override
        public void onDataCallback(final CallbackData callbackData) {

            // isAdded is checked before posting to the UI thread, but not again inside the posted
            // run.
            if (isAdded()) {
                if (callbackData.getType() != 7) {
                }
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        switch (callbackData.getType()) {
                            case 10011://环境数据
                                if (callbackData.isSuccess()) {
                                    // A successful reading is cached per user with the current
                                    // time, so initEnvirDataWithCache can show it later, and is
                                    // then displayed. A failure shows the cached values instead.
                                    DataPacket.EnvironmentDataRsp envir = (DataPacket.EnvironmentDataRsp) callbackData.getResult();
                                    int temp = envir.eTemperature;
                                    int humidity = envir.eHumidity;
                                    long updateTime = new Date().getTime();
                                    SPUtils.saveWithUserId("key_last_temp", temp);
                                    SPUtils.saveWithUserId("key_last_humidity", humidity);
                                    SPUtils.saveWithUserId("key_last_update_time", updateTime);
                                    initEnvirData(temp, humidity, updateTime);
                                } else {
                                    if (showFailTips) {
                                        showFailTips = false;
                                        DialogUtil.showConnectFailDialg(monitorDeviceType, mActivity);
                                    }
                                    initEnvirDataWithCache();
                                }
                                break;
                            case 7://实时数据
                                ArrayList<RealTimeBean> realDatas = (ArrayList<RealTimeBean>) callbackData.getResult();
                                // A null list counts as size -1, so null and empty lists are both
                                // skipped.
                                if ((realDatas == null ? -1 : realDatas.size()) > 0) {
                                    for (RealTimeBean realTimeBean : realDatas) {
                                        updateRealData(realTimeBean);
                                    }
                                }
                                break;
                            case 10005:
                                // On a failed reply of this type with a Nox1 present, a reading
                                // with status 1 and state 2 is made up, so the Nox1 fields show
                                // dashes.
                                if (!callbackData.isSuccess()) {//连接状态
                                    if (SceneUtils.hasNox1()) {
                                        RealTimeBean realTimeBean = new RealTimeBean();
                                        realTimeBean.setStatus((byte) 1);
                                        realTimeBean.setDeviceState((short) 2);
                                        updateRealData(realTimeBean);
                                    }
                                }
                                break;
                            case 1025:
                                if (callbackData.isSuccess()) {
                                    byte lineState = (Byte) callbackData.getResult();
                                    short deviceType = callbackData.getDeviceType();
                                    // Only the line state of the current helper device counts:
                                    // state 0 clears the readings, and any other state asks for
                                    // fresh data.
                                    if (sleepHelperDeviceType == deviceType) {
                                        if (lineState == 0) {
                                            RealTimeBean realTimeBean = new RealTimeBean();
                                            realTimeBean.setStatus((byte) 1);
                                            realTimeBean.setDeviceState(deviceType);
                                            updateRealData(realTimeBean);
                                        } else {
                                            seeEnvironmentDataIfNeed();
                                        }
                                    }
                                }
                                break;
                        }
                    }
                });

            }
        }

        @Override
        public void onStateChange(final IDeviceManager deviceManager, final String sender, final CONNECTION_STATE state) {
            if (isAdded()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Connecting asks for readings right away; a Nox manager disconnecting
                        // while a Nox1 is present gets a status-1 reading that clears the fields.
                        if (state == CONNECTION_STATE.CONNECTED) {
                            seeEnvironmentDataIfNeed();
                        } else if (state == CONNECTION_STATE.DISCONNECT && SceneUtils.hasNox1()) {
                            if (deviceManager instanceof INoxManager) {
                                RealTimeBean realTimeBean = new RealTimeBean();
                                realTimeBean.setStatus((byte) 1);
                                realTimeBean.setDeviceState(sleepHelperDeviceType);
                                updateRealData(realTimeBean);
                            }
                        }
                    }
                });
            }
        }
    };

    private void registerCallback() {
        if (mSleepManager != null) {
            // MainActivity's TAG is passed along with the callback; unRegisterCallback removes it
            // by the callback object alone.
            mSleepManager.registCallBack(mBaseCallBack, mainActivity.TAG);
        }
    }

    private void unRegisterCallback() {
        if (mSleepManager != null) {
            mSleepManager.unRegistCallBack(mBaseCallBack);
        }
    }

    public void refreshAlbumStatus() {
        // setSelection on the position already selected does not report a new selection, so the
        // listener is called directly to refresh the play icons. Its view argument is unused,
        // which lets null be passed.
        if (sceneItems.size() > 0 && selectScenePos >= 0) {
            LogUtil.log(TAG + " refreshAlbumStatus viewPos:" + gallery.getSelectedItemPosition() + ",selPos:" + selectScenePos + ",sceneStatus:" + GlobalInfo.getSceneStatus());
            if (gallery.getSelectedItemPosition() == selectScenePos) {
                onItemSelectedListener.onItemSelected(gallery, null, selectScenePos, 0);
            }
            gallery.setSelection(selectScenePos);
        }
    }

    private void initEnvirDataWithCache() {
        // Defaults -1, -1 and 0 show dashes and "--:--" when nothing has been cached.
        int temp = SPUtils.getWithUserId("key_last_temp", -1);
        int humidity = SPUtils.getWithUserId("key_last_humidity", -1);
        long updateTime = SPUtils.getWithUserId("key_last_update_time", 0L);
        initEnvirData(temp, humidity, updateTime);
    }

    private void initEnvirData(int temp, int humidity, long updateTime) {
        if (isAdded()) {
            // Stops the refresh spin started by refreshEnvir, whether the values are fresh or
            // cached.
            if (ivRefresh != null) {
                ivRefresh.clearAnimation();
            }
            initTemp(temp, true);
            initHumidity(humidity);
            initRefresTime(updateTime);
        }
    }

    private void seeEnvironmentDataIfNeed() {
        int headerType = getHeaderType();
        LogUtil.log(TAG + " seeEnvironmentDataIfNeed headerType:" + headerType + ",sleepAidManager:" + mSleepManager.getSleepAidManager());
        // Nox headers ask the sleep-aid manager, cast to NoxManager, for real-time data;
        // temperature/humidity headers ask the central manager for environment data. Banner, tips
        // and plain report headers send no request.
        switch (headerType) {
            case HEADER_TYPE_ENVIRONMENT:
            case HEADER_TYPE_REPORT_ENVIRONMENT:
                if (mSleepManager.getSleepAidManager() != null) {
                    NoxManager noxManager = (NoxManager) mSleepManager.getSleepAidManager();
                    noxManager.realDataView(null);
                }
                break;
            case HEADER_TYPE_TEMP_HUMIDITY:
            case HEADER_TYPE_REPORT_TEMP_HUMIDITY:
                mSleepManager.environmentDataGet();
                break;
        }
    }

    private SleepUtil.ConfirmNoxGuideCallBack guideCallBack;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // clearSceneCache sends this broadcast so a live fragment redraws both lists from the
            // static data. A detached fragment ignores it.
            if (ACTION_REFRESH_ALBUM_LIST.equals(intent.getAction())) {
                if (!isAdded()) {
                    return;
                }
                adapter.notifyDataSetChanged();
                courseAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainActivity.unregisterReceiver(receiver);
        // The static callback is cleared only if it is still the one this instance installed, so
        // another instance's callback stays in place.
        if (SleepUtil.confirmNoxGuideCallBack == guideCallBack) {
            SleepUtil.confirmNoxGuideCallBack = null;
        }
        // Nulling the adapters lets LoadCourseTask, which finishes late, see that the view is
        // gone.
        adapter = null;
        courseAdapter = null;
        LogUtil.log(TAG + " onDestroyView-------------");
    }


    public static void clearSceneCache() {
        sceneItems.clear();
        selectScenePos = -1;
        // Sent through the application context, so any registered HomeFragment receives it, not
        // only the caller.
        SleepaceApplication.getInstance().sendBroadcast(new Intent(HomeFragment.ACTION_REFRESH_ALBUM_LIST));
    }

    public static void clearAllSceneCache() {
        JsonParser.allSceneMusicData.clear();
    }


    public void refreshAlbumList(boolean sleepAidDeviceChanged) {
        // Stored before clearSceneCache, so a later initSleepScene with an empty list does not
        // start a second load. Courses and the full album map are reloaded only when the helper
        // device changed, while the carousel albums are always reloaded.
        AidDeviceChangedIsChange = sleepAidDeviceChanged;
        clearSceneCache();
        if (isAdded()) {
            adapter.notifyDataSetChanged();
            courseAdapter.notifyDataSetChanged();
        }
        if (sleepAidDeviceChanged) {
            new LoadCourseTask().execute();
            new LoadAllSceneTask().execute();
        }
        new HomeFragment.LoadSceneTask().execute();
    }
}
