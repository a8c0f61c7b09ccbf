/*
 * Tests the alarm flows end to end against the CloudServer and WifiNoxDevice hosts, which are
 * started once for the class. signUp registers a new account, binds the requested devices on the
 * server, stores each device's host IP and loads the device list. Tests then open
 * ClockListActivity, AddClockActivity, PhoneEditClockActivity and the other alarm screens from
 * built intents, waiting on the main looper until worker-thread replies land. Results are checked
 * on the server through serverAlarms, and also through toasts, started intents and broadcasts.
 * tearDown clears static alarm and scene state and disconnects the type 23 device manager.
 */
package com.renledex.xiangshui.scenes.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.DownloadMusicService;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.hosts.WifiNoxDevice;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.music.Constants;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Alarms: the alarm list, adding a device alarm with its wake-up way,
 * its preview, the phone alarm ringing and the EW201W snooze page. Alarms go to
 * the cloud stand-in, Wi-Fi devices to their stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        CloudServer.start();
        WifiNoxDevice.start();
    }

    @Before
    public void setUp() {
        // AppManager binds DeviceService when it is created
        JobTests.bindDeviceService();
        // the phone is on Wi-Fi (Wi-Fi devices refuse alarms over mobile data)
        JobTests.onWifi();
    }

    @After
    public void tearDown() {
        // These static fields outlive a test. Clearing them stops one test's alarms, scene flag or
        // collected music from leaking into the next.
        User.getSceneConfigAlarmArrayList().clear();
        GlobalInfo.setSceneStatus(false);
        SelectClockMusicWithXimalayaActivity.collectList = null;
        // the Wi-Fi device managers live on; the next test connects anew
        Device device = new Device();
        // Type 23 is the Wi-Fi device that the add, preview and delete tests connect.
        device.deviceType = 23;
        ((Nox2WManager) DeviceManager.getManager(RuntimeEnvironment.getApplication(), device)).disconnect(false);
    }

    /** A new account, signed in, with the devices bound on the server (type, id pairs). */
    private static void signUp(Object... devices) throws Exception {
        // Each call starts from environment 3 with no cookies and a new User. The registration
        // below then becomes the session for all later posts.
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
        GlobalInfo.user = new User();
        // nanoTime keeps the account unique per call. The reply's userId is copied into
        // GlobalInfo.user for the code under test.
        JSONObject reply = new JSONObject(NetUtils.post(WebUrlConfig.URL_REGIST, args("account", "alarm" + System.nanoTime()
                + "@mail.example", "password", "secret1", "way", "1")));
        GlobalInfo.user.setUserId(reply.getJSONObject("data").getJSONObject("user").getInt("userId"));
        // devices arrives as (type, id) pairs. For example, signUp(23, "SAW-1") binds one device
        // of type 23 with id SAW-1 and the name "Device 23".
        for (int i = 0; i < devices.length; i += 2) {
            assertEquals(0, status(NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args("deviceId", devices[i + 1],
                    "deviceType", devices[i], "deviceName", "Device " + devices[i], "deviceVersion", "1.0"))));
            // The type arrives as an Object. Going through String.valueOf turns an Integer such as
            // 23 into the short that the SPUtils key needs, and the stored nox2_temp_ip is the
            // WifiNoxDevice address for that type.
            short type = Short.parseShort(String.valueOf(devices[i]));
            SPUtils.saveWithUserIdAndDeviceType(type, "nox2_temp_ip", WifiNoxDevice.ip(type));
        }
        // The server's device list is read back and parsed only after every binding is made.
        JSONObject list = new JSONObject(NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null));
        JsonParser.parseDeviceInfo(list.getJSONArray("data").toString(), false);
    }

    /**
     * Pairs alternating key and value arguments into a request map. Keys must be Strings, and an
     * odd argument count throws ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, Object> args(Object... kv) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * A status of 0 is the success value the tests assert.
     */
    private static int status(String json) throws Exception {
        return new JSONObject(json).getInt("status");
    }

    /** The alarms the server keeps for the signed-in user, as it answers them. */
    private static JSONArray serverAlarms() throws Exception {
        // Asks for scene 100. The checks below read this array's length or index into it.
        return new JSONObject(NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_GET, args("sceneId", 100))).getJSONArray("data");
    }

    /** Runs the main looper until the condition holds (replies come from worker threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each wait gets fifteen seconds.
        JobTests.waitIdle(condition, 15000);
    }

    /**
     * Gives waitFor a condition that holds once the activity is finishing. It is used after the
     * save and delete clicks.
     */
    private static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    private static void waitConnected(final short type) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The device is looked up on every poll, so the check always sees the current
                // manager for that type.
                return DeviceManager.getManager(RuntimeEnvironment.getApplication(), SceneUtils.getDevice(type))
                        .getConnectionState() == CONNECTION_STATE.CONNECTED;
            }
        });
    }

    private static ListView clockList(final ClockListActivity activity, final int rows) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.clock_list_lv);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count must match exactly, so extra or missing alarms end in a timeout.
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        return list;
    }

    /** A fresh phone manager on this test's application, bound to its DeviceService, without earlier screens' callbacks. */
    private static void freshPhoneManager() throws Exception {
        // AppManager's static field named instance is set to null by reflection. The next
        // getInstance then builds a new manager on the current Robolectric application; renaming
        // that field breaks this step.
        java.lang.reflect.Field instance = AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void clockListSwitchTurnsThePhoneAlarmOn() throws Exception {
        freshPhoneManager();
        signUp();
        // two one-time phone alarms on the cloud, both off
        for (int hour = 6; hour <= 7; hour++) {
            SceneAlarmClock alarm = new SceneAlarmClock();
            alarm.setDeviceType((short) -1);
            alarm.startHour = hour;
            alarm.isOpen = 0;
            // Each alarm is added through the manager, so the list screen finds both rows on the
            // server.
            AppManager.getInstance(RuntimeEnvironment.getApplication()).alarmAddHttp(alarm);
        }

        // Home item_alarm: no extras
        ActivityController<ClockListActivity> controller = Robolectric.buildActivity(ClockListActivity.class).setup();
        ListView list = clockList(controller.get(), 2);
        // the switch turns the second on: saved on the cloud, with the list's own tip
        list.getAdapter().getView(1, null, list).findViewById(R.id.sb_switch).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Index 1 is the second row. Both the server flag and a toast must be seen before
                // the wait ends.
                return serverAlarms().getJSONObject(1).getInt("isOpen") == 1 && ShadowToast.shownToastCount() > 0;
            }
        });
        // the edit screen saves the first on, with its own tip only
        shadowOf(list).performItemClick(0);
        PhoneEditClockActivity edit = Robolectric.buildActivity(PhoneEditClockActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        // The toast count is reset so that only the edit screen's own tip is counted below.
        ShadowToast.reset();
        // Child 2 of the header is the right-hand save button, as in clickRight.
        edit.mHeaderView.getChildAt(2).performClick();
        waitFor(finishing(edit));
        assertEquals(1, ShadowToast.shownToastCount());

        // both one-time alarms stay on when the list shows again
        ListAdapter rows = reappear(controller);
        assertEquals(1, ((SceneAlarmClock) rows.getItem(0)).isOpen);
        assertEquals(1, ((SceneAlarmClock) rows.getItem(1)).isOpen);
    }

    /** The list shown again, back from another screen, once it has reloaded; its rows. */
    private static ListAdapter reappear(ActivityController<ClockListActivity> controller) throws Exception {
        // The current adapter is kept, and the wait ends when the reload installs a different
        // adapter object, compared by identity.
        final ListView list = (ListView) controller.get().findViewById(R.id.clock_list_lv);
        final ListAdapter shown = list.getAdapter();
        // Pausing and then resuming imitates returning from another screen.
        controller.pause().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != shown;
            }
        });
        return list.getAdapter();
    }

    @Test
    public void addClockSavesTheAlarmWithItsWakeUpWay() throws Exception {
        // Each test binds its own device id, here SAW-1.
        signUp(23, "SAW-1");
        // on line before the screen opens: the device's login reports its alarm sync as 5002, an update result
        DeviceManager.getManager(RuntimeEnvironment.getApplication(), SceneUtils.getDevice((short) 23)).connectDevice();
        waitConnected((short) 23);
        // ClockList "+" with one sleep-aid device
        final AddClockActivity activity = Robolectric.buildActivity(AddClockActivity.class, new Intent()
                .putExtra(ClockListActivity.KEY_JUMPWAY, ClockListActivity.VALUE_ADD_WAY)
                .putExtra(ClockListActivity.DEVICE_TYPE, (short) 23)).setup().get();
        waitConnected((short) 23);

        // the wake-up way page gets the light and aroma switches and returns them
        activity.findViewById(R.id.add_clock_si_select_alarm_way).performClick();
        Intent way = shadowOf(activity).getNextStartedActivity();
        // The way page is opened with xiangxun_wakeup_switch set to 1.
        assertEquals(1, way.getIntExtra("xiangxun_wakeup_switch", 0));
        AlarmWakeUpWayActivity wayActivity = Robolectric.buildActivity(AlarmWakeUpWayActivity.class, way).setup().get();
        // Clicking alarm_wakeup_way_xiangxun flips the switch from 1. The saved aromaFlag of 0
        // below shows the off state came back.
        wayActivity.findViewById(R.id.alarm_wakeup_way_xiangxun).performClick();
        wayActivity.finish();
        // The way page's result code and intent are handed back to AddClockActivity by hand,
        // because the two activities are built separately and Robolectric does not pass results
        // between them.
        shadowOf(activity).receiveResult(way, shadowOf(wayActivity).getResultCode(), shadowOf(wayActivity).getResultIntent());

        // save: server first, then the device
        clickRight(activity, R.id.clock_head_view_title);
        waitFor(finishing(activity));
        // Index 0 is the only alarm this account has.
        JSONObject saved = serverAlarms().getJSONObject(0);
        assertEquals(23, saved.getInt("deviceType"));
        assertEquals(0, saved.getInt("aromaFlag"));
        // read back as ClockList reads it, the alarm keeps its aroma off
        assertTrue(SceneUtils.getClockInfos());
        // The stored aromaFlag of 0 reads back as AromatherapySpeed.CLOSE for scene 100, device
        // type 23.
        assertEquals(INoxManager.AromatherapySpeed.CLOSE, SceneUtils.getAlarmClocks(100, (short) 23).get(0).aromatherapySpeed);
    }

    @Test
    public void previewButtonPlaysAndStopsTheAlarmOnTheDevice() throws Exception {
        signUp(23, "SAW-3");
        final AddClockActivity activity = Robolectric.buildActivity(AddClockActivity.class, new Intent()
                .putExtra(ClockListActivity.KEY_JUMPWAY, ClockListActivity.VALUE_ADD_WAY)
                .putExtra(ClockListActivity.DEVICE_TYPE, (short) 23)).setup().get();
        waitConnected((short) 23);
        // The button text is the only state checked. It turns to scene_preview_stop while the
        // device plays and returns to scene_addclock_preview after the second tap.
        final TextView button = (TextView) activity.findViewById(R.id.btn_preview);

        button.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.scene_preview_stop).equals(button.getText().toString());
            }
        });
        button.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.scene_addclock_preview).equals(button.getText().toString());
            }
        });
    }

    @Test
    public void clockListSwipeDeletesTheDeviceAlarm() throws Exception {
        signUp(23, "SAW-2");
        SceneAlarmClock alarm = new SceneAlarmClock();
        alarm.setDeviceType((short) 23);
        alarm.setDeviceId("SAW-2");
        alarm.musicFrom = Music.MusicFrom.LOCAL;
        alarm.startHour = 6;
        // The alarm is stored on the server with LOCAL music at hour 6 before the list opens, so
        // clockList finds one row.
        AppManager.getInstance(RuntimeEnvironment.getApplication()).alarmAddHttp(alarm);
        // the device is online before the delete
        DeviceManager.getManager(RuntimeEnvironment.getApplication(), SceneUtils.getDevice((short) 23)).connectDevice();
        waitConnected((short) 23);

        ClockListActivity activity = Robolectric.buildActivity(ClockListActivity.class).setup().get();
        clockList(activity, 1);
        // Called directly with 0, null and 0 in place of the swipe gesture.
        activity.onMenuItemClick(0, null, 0);

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Passes once the server holds no alarm for the account.
                return serverAlarms().length() == 0;
            }
        });
    }

    @Test
    public void deleteFromTheEditScreenLeavesTheListAlone() throws Exception {
        signUp(23, "SAW-4");
        SceneAlarmClock alarm = new SceneAlarmClock();
        alarm.setDeviceType((short) 23);
        alarm.setDeviceId("SAW-4");
        alarm.musicFrom = Music.MusicFrom.LOCAL;
        alarm.startHour = 6;
        // This test uses the static DeviceManager.alarmAddHttp, unlike the AppManager instance
        // call in the swipe test.
        DeviceManager.alarmAddHttp(alarm);
        DeviceManager.getManager(RuntimeEnvironment.getApplication(), SceneUtils.getDevice((short) 23)).connectDevice();
        waitConnected((short) 23);

        // a switch tap registers the list on the device's manager
        ClockListActivity list = Robolectric.buildActivity(ClockListActivity.class).setup().get();
        ListView rows = clockList(list, 1);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.sb_switch).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverAlarms().getJSONObject(0).getInt("isOpen") == 1;
            }
        });
        // the row opens the edit screen, whose delete the list must leave alone
        shadowOf(rows).performItemClick(0);
        AddClockActivity edit = Robolectric.buildActivity(AddClockActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        waitConnected((short) 23);
        edit.findViewById(R.id.btn_delete).performClick();
        waitFor(finishing(edit));
        // An extra idle runs any list callback queued by the delete before the server is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, serverAlarms().length());
    }

    @Test
    public void newPhoneOnlyUserGetsThePhoneAlarmAndItRingsInTheScene() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        freshPhoneManager();
        signUp();
        GlobalInfo.setPhoneAlarmValid(true);

        ActivityController<ClockListActivity> controller = Robolectric.buildActivity(ClockListActivity.class).setup();
        ListView list = clockList(controller.get(), 1);
        // the default alarm, a one-time 08:00, is listed on
        SceneAlarmClock alarm = (SceneAlarmClock) list.getAdapter().getItem(0);
        // A device type of -1 is the phone.
        assertEquals(-1, alarm.deviceType);
        assertEquals(1, alarm.isOpen);
        shadowOf(list).performItemClick(0);
        final PhoneEditClockActivity edit = Robolectric.buildActivity(PhoneEditClockActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        // far enough from the next minute for the save to come before it
        while (Calendar.getInstance().get(Calendar.SECOND) > 50) {
            Thread.sleep(500);
        }
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MINUTE, 1);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        ((WheelView) edit.findViewById(R.id.wv_phone_clock_hour)).setCurrentItem(next.get(Calendar.HOUR_OF_DAY));
        ((WheelView) edit.findViewById(R.id.wv_phone_clock_minute)).setCurrentItem(next.get(Calendar.MINUTE));
        edit.mHeaderView.getChildAt(2).performClick();
        waitFor(finishing(edit));
        assertEquals(1, ((SceneAlarmClock) reappear(controller).getItem(0)).isOpen);

        // during the scene the tick of that minute rings it
        GlobalInfo.setSceneStatus(true);
        // The real sleep brings System.currentTimeMillis to the target minute. idleFor then moves
        // the looper's clock forward 61 s, so any once-a-minute work posted there runs.
        Thread.sleep(Math.max(0, next.getTimeInMillis() - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        boolean rang = false;
        // Every started intent is drained, because other activities may start too. A single
        // AlarmActivity among them counts as a ring.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            rang |= AlarmActivity.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(rang);
    }

    @Test
    public void dailyPhoneAlarmThatRangYesterdayRingsToday() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        freshPhoneManager();
        // Builds the manager on this application and lets its start-up posts run before the alarm
        // is added.
        AppManager.getInstance(app);
        ShadowLooper.idleMainLooper();
        GlobalInfo.setPhoneAlarmValid(true);
        GlobalInfo.setSceneStatus(true);
        // the tick below checks in this minute
        while (Calendar.getInstance().get(Calendar.SECOND) > 55) {
            Thread.sleep(200);
        }
        Calendar minute = Calendar.getInstance();
        minute.set(Calendar.SECOND, 0);
        minute.set(Calendar.MILLISECOND, 0);
        SceneAlarmClock alarm = new SceneAlarmClock();
        alarm.deviceType = -1;
        alarm.isOpen = SceneAlarmClock.FLAG_ENABLE;
        // 127 sets all seven low bits, so the alarm is marked for every weekday.
        alarm.weekday = 127;
        alarm.startHour = minute.get(Calendar.HOUR_OF_DAY);
        alarm.startMinute = minute.get(Calendar.MINUTE);
        // yesterday it rang on the tick, a second after its minute
        Calendar yesterday = (Calendar) minute.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.SECOND, 1);
        // ringDate is set exactly one day back, one second past the minute. A daily alarm must not
        // read this as having rung today.
        alarm.ringDate = yesterday.getTime();
        User.getSceneConfigAlarmArrayList().add(alarm);

        // The tick action is sent directly instead of waiting for a real minute tick.
        app.sendBroadcast(new Intent("action_brocast_start_time_tick"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Having rung today means ringDate moved to this minute or later.
        assertTrue(alarm.ringDate.getTime() >= minute.getTimeInMillis());
    }

    @Test
    public void collectedTrackIsRemovedFromTheAlarmSounds() throws Exception {
        signUp(12, "NOX2W-5");
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, DownloadMusicService.class);
        DownloadMusicService service = Robolectric.buildService(DownloadMusicService.class).create().get();
        // Robolectric hands back the real DownloadMusicService binder whenever that intent is
        // bound.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DownloadMusicService.class), service.onBind(bind));
        // Two tracks are collected for scene 98 by the signed-in user. The screen shows them as
        // the two children of group 1.
        for (String id : new String[]{"300101", "300102"}) {
            NetUtils.post(WebUrlConfig.MUSIC_COLLECT_URL, args("channelId", Constants.MusicChannel.CHANNEL_XMLA.getId(),
                    "musicType", Constants.MusicType.MUSIC_TRACK.getType(), "musicId", id, "sceneId", 98), true);
        }
        Music music = new Music();
        music.musicType = Music.MusicType.ALARM;
        music.musicFrom = Music.MusicFrom.LOCAL;
        music.musicFromConfig = new Music.MusicFromConfigLocalOther(31073);
        // AddClock's ringtone row for a Nox2W
        SelectClockMusicWithXimalayaActivity activity = Robolectric.buildActivity(SelectClockMusicWithXimalayaActivity.class,
                new Intent().putExtra("deviceType", (short) 12).putExtra("music", music).putExtra("sceneId", 100)).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listView);
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getGroupCount() > 1 && adapter.getChildrenCount(1) == 2;
            }
        });
        // Keeps the data id of the second track, the one whose more button is clicked.
        final long removed = ((SleepMusic) adapter.getChild(1, 1)).track.getDataId();
        adapter.getChildView(1, 1, false, null, list).findViewById(R.id.iv_select_music_more).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONArray left = new JSONObject(NetUtils.post(WebUrlConfig.MUSIC_COLLECTIONS_URL, args("musicType",
                        Constants.MusicType.MUSIC_TRACK.getType()), true)).getJSONArray("data");
                // Exactly one collection must remain, and it must not be the removed track.
                return left.length() == 1 && left.getJSONObject(0).getLong("musicId") != removed;
            }
        });
    }

    @Test
    public void phoneAlarmRingsAndADragClosesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        freshPhoneManager();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 7. The alarm raises it, and 7 must come back after the close.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        SceneAlarmClock alarm = new SceneAlarmClock();
        alarm.initPhoneDefaultAlarm();
        alarm.setVolum(16);
        GlobalInfo.setPhoneAlarmValid(true);
        // the built-in alarm sound plays for 10 s
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
        AppManager.getInstance(app).alarmStart(alarm);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
        // Ringing sets the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // drag the close handle more than 100 px to the right
        View handle = activity.findViewById(R.id.close_alarm);
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp, and x goes from 0 to 150.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, 0, 0));
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        boolean stopSent = false;
        // Scans every broadcast sent so far for the stop action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            stopSent |= "action_brocast_alarm_stop".equals(intent.getAction());
        }
        assertTrue(stopSent);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity is reopened with the tab extra set to 2.
        assertEquals(2, main.getIntExtra("tab", 0));
        // the volume from before the alarm is back
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void snoozePageNamesTheWakeUpLight() {
        // WakeUpLightClockActivity: no extras
        CloseClockSateActivity activity = Robolectric.buildActivity(CloseClockSateActivity.class).setup().get();
        String text = ((TextView) activity.findViewById(R.id.tv_tips)).getText().toString();
        // The shown text is passed as the assertion message, so a failure prints it.
        assertTrue(text, text.contains(activity.getString(R.string.device_name_ew201w)));
    }

    /**
     * Relies on the header's child order; index 2 is the right-hand button.
     */
    private static void clickRight(Activity activity, int headerId) {
        // HeaderView: back, title, right (save) button
        ((android.view.ViewGroup) activity.findViewById(headerId)).getChildAt(2).performClick();
    }
}
