/*
 * Tests the devices.activitys screens one at a time: each test builds an activity with the extras
 * its caller sends, clicks through it, and checks the next started intent, the returned result,
 * values saved through SPUtils or the form posted to the server. setUp points
 * WebUrlConfig.SERVER_HOST at an embedded HttpServer on a free loopback port. That server logs
 * each request's path with its URL-decoded body and answers status 0, with an empty array as data
 * for the device list and an empty object for everything else. Tests that need a device manager
 * put a recording subclass into the manager's static sManager field. tearDown clears that field
 * and the other shared statics.
 */
package com.renledex.xiangshui.devices.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.NoxUpgradeActivity;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.manager.SleepDotManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The devices.activitys screens, started with their callers' extras. Server jobs post to a small
 * recording HTTP server on this machine that answers status 0.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    /**
     * Created in setUp and stopped in tearDown, so each test has its own port and its own request
     * log.
     */
    private HttpServer mServer;
    /**
     * Filled from the server's handler threads and read from the test thread, so the list is
     * synchronized; each entry has the form "path?decoded body".
     */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds SERVER_HOST as it was before setUp; tearDown puts it back.
     */
    private String mHost;

    @Before
    public void setUp() throws Exception {
        // Cleared first so leftover devices do not shift list positions, such as the row at index
        // 0 clicked below.
        GlobalInfo.user.clearDevice();
        // Port 0 lets the system pick a free port, which is read back through getAddress() below;
        // backlog 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler on the root context receives every path the app posts to.
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                try {
                    InputStream is = ex.getRequestBody();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    // Drains the whole request body before replying; read returns -1 only at the
                    // end of the stream.
                    while ((n = is.read(buf)) != -1) {
                        bos.write(buf, 0, n);
                    }
                    String path = ex.getRequestURI().getPath();
                    // Decoding turns form fields back into plain text such as deviceId=dev1, so
                    // tests can match them with contains.
                    mRequests.add(path + "?" + URLDecoder.decode(bos.toString("UTF-8"), "UTF-8"));
                    // For example, the device-list path gets {"status":0,"msg":"ok","data":[]} and
                    // any other path gets the same reply with {} as data.
                    String data = path.equals(WebUrlConfig.URL_DEVICE_LIST) ? "[]" : "{}";
                    byte[] reply = ("{\"status\":0,\"msg\":\"ok\",\"data\":" + data + "}").getBytes("UTF-8");
                    // The exact byte length is sent as the content length, so the reply is encoded
                    // before the headers go out.
                    ex.sendResponseHeaders(200, reply.length);
                    OutputStream os = ex.getResponseBody();
                    os.write(reply);
                    os.close();
                } catch (Exception e) {
                    ex.close();
                }
            }
        });
        mServer.start();
        mHost = WebUrlConfig.SERVER_HOST;
        // Set before any activity is built, so every URL made from SERVER_HOST after this point
        // goes to the recording server.
        WebUrlConfig.SERVER_HOST = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        WebUrlConfig.SERVER_HOST = mHost;
        mServer.stop(0);
        // static state that other test classes in this sandbox would see
        install(Nox2WManager.class, null);
        install(SleepDotManager.class, null);
        // Undoes the 2.0 set in noxDetailShowsTheUpgradedVersion.
        GlobalInfo.getDeviceVersion((short) 2).newVerCode = 0;
        // Empties the albums that switchAlbumStoresTheDevicesDefaultAlbum adds.
        HomeFragment.sceneItems.clear();
        GlobalInfo.user.clearDevice();
    }

    /** Runs the main looper until the condition holds (background requests post their results to it). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up without an error after 300 passes of 20 ms, about 6 seconds. A condition that
        // never holds then shows up in the assertions that follow.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(20);
            // Idling after each sleep delivers whatever background work has posted to the main
            // looper in the meantime.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the first recorded request for this exact path, or null. Matching on path plus "?"
     * stops a path from matching a longer path that begins with it.
     */
    private String request(String path) {
        // Iterating a synchronized list needs the list's own lock, because the handler thread may
        // add entries during the loop.
        synchronized (mRequests) {
            for (String r : mRequests) {
                if (r.startsWith(path + "?")) {
                    return r;
                }
            }
        }
        return null;
    }

    private static void install(Class<?> managerClass, Object manager) throws Exception {
        // Sets the class's private static sManager field by reflection; tests pass a recording
        // subclass, and tearDown passes null.
        Field f = managerClass.getDeclaredField("sManager");
        f.setAccessible(true);
        f.set(null, manager);
    }

    /**
     * Derives the fields from the type, so type 10 gets deviceId "dev10" and name "D10", which the
     * posted-form checks rely on. The device is registered on the global user and the same object
     * is returned.
     */
    private static <T extends Device> T add(T device, int type) {
        device.deviceType = (short) type;
        device.deviceId = "dev" + type;
        device.deviceName = "D" + type;
        device.iconRes = SleepUtil.getDeviceIconByType(device.deviceType);
        GlobalInfo.user.addDevice(device);
        return device;
    }

    private static String startedClass(Activity activity) {
        // Consumes the next started intent; if nothing was started, getComponent is called on null
        // and throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void otherNetworkIsReturnedThroughTheWifiList() {
        WifiListActivity list = Robolectric.buildActivity(WifiListActivity.class).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.list);
        // The adapter's last row is the one that opens AddNetworkActivity for a result.
        listView.performItemClick(null, listView.getAdapter().getCount() - 1, 0);
        ShadowActivity.IntentForResult forResult = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(AddNetworkActivity.class.getName(), forResult.intent.getComponent().getClassName());

        AddNetworkActivity add = Robolectric.buildActivity(AddNetworkActivity.class, forResult.intent).setup().get();
        ((EditText) add.findViewById(R.id.et_ssid)).setText("Cafe");
        ((CheckBox) add.findViewById(R.id.cb_encrypted)).setChecked(false);
        add.findViewById(R.id.btn_save).performClick();
        // Saving the form must return RESULT_OK before its result is passed back.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Passes the result from AddNetworkActivity back into the list by hand, because the two
        // activities were built separately and are not linked.
        shadowOf(list).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("Cafe", result.getStringExtra("ssid"));
        // An unencrypted network comes back as safeWayIdx 0.
        assertEquals(0, result.getIntExtra("safeWayIdx", -1));
    }

    @Test
    public void addNoxCarriesTheChosenNetworkToTheHotspotStep() {
        // SelectDeviceActivity2: extra_from "addDevice", deviceType 2
        Intent start = new Intent().putExtra("extra_from", "addDevice").putExtra("deviceType", (short) 2);
        AddNoxActivity activity = Robolectric.buildActivity(AddNoxActivity.class, start).setup().get();
        activity.findViewById(R.id.tv_wifi_name).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WifiListActivity.class.getName(), forResult.intent.getComponent().getClassName());
        // Delivers the reply the Wi-Fi list would send: ssid "Home" with safeWayIdx 1.
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK,
                new Intent().putExtra("ssid", "Home").putExtra("safeWayIdx", 1));
        ((EditText) activity.findViewById(R.id.et_psw)).setText("secret12");
        activity.findViewById(R.id.btn_next).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        // With this input the next step is ConnectNoxWiFiFailActivity, and ssid, password and the
        // short deviceType 2 pass through unchanged.
        assertEquals(ConnectNoxWiFiFailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Home", next.getStringExtra("ssid"));
        assertEquals("secret12", next.getStringExtra("psw"));
        assertEquals(2, next.getShortExtra("deviceType", (short) 0));
    }

    @Test
    public void milkyStep2ForwardsTheTypeToTheSearch() {
        // AddBleDeviceActivity, type 10: its extras forwarded
        AddMilkyStep2Activity activity = Robolectric.buildActivity(AddMilkyStep2Activity.class,
                new Intent().putExtra("deviceType", (short) 10)).setup().get();
        activity.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchBleDeviceActivity.class.getName(), next.getComponent().getClassName());
        // The short extra is forwarded as given; 0 would mean it was missing.
        assertEquals(10, next.getShortExtra("deviceType", (short) 0));
    }

    @Test
    public void introducePagesFollowTheDeviceType() {
        // DeviceActivity (18) and NoxBleDetalActivity: from 1, deviceType
        Nox2IntroduceActivity activity = Robolectric.buildActivity(Nox2IntroduceActivity.class,
                new Intent().putExtra("from", 1).putExtra("deviceType", (short) 12)).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // With from 1 and type 12 the pager holds five pages; moving to item 1 checks that it can
        // be paged.
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void nox2WConfigurationAsksForTheNetworkFirst() {
        BleDevice device = add(new Nox(), 12);
        // NoxBleDetalActivity.changeWifi: extra_device, extra_from
        Intent start = new Intent().putExtra("extra_device", device).putExtra("extra_from", "NoxBleDetalActivity");
        Nox2WConfigurationActivity activity = Robolectric.buildActivity(Nox2WConfigurationActivity.class, start).setup().get();
        // The request for WifiAccountActivity is started during setup, before any click.
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WifiAccountActivity.class.getName(), forResult.intent.getComponent().getClassName());
        // A cancelled result with no data is enough to make the screen finish.
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    /**
     * Records the output type it is asked for in sent and does not call the superclass, so the
     * test can check what the screen requested without a device link.
     */
    static class FakeNox2W extends Nox2WManager {
        Music.MusicOutputType sent;

        FakeNox2W(Context context) {
            super(context);
        }

        @Override
        public void musicOutputTypeSet(Music.MusicOutputType type) {
            sent = type;
        }
    }

    @Test
    public void wirelessModeIsSentAndStoredForTheDetailPage() throws Exception {
        FakeNox2W manager = new FakeNox2W(RuntimeEnvironment.getApplication());
        install(Nox2WManager.class, manager);
        BleDevice device = add(new Nox(), 12);
        // NoxBleDetalActivity.wirelessSet: extra_device
        Intent start = new Intent().putExtra("extra_device", device);
        WirelessAudioModeActivity activity = Robolectric.buildActivity(WirelessAudioModeActivity.class, start).setup().get();
        // Choosing Bluetooth sends the type through the installed manager, saves the choice, and
        // closes the screen.
        activity.findViewById(R.id.ctv_bluetooth).performClick();
        assertEquals(Music.MusicOutputType.BLUETOOTH, manager.sent);
        // The key ends in the device type, 12 here, and BLUETOOTH is stored as 1; the default 2
        // comes back only if nothing was written.
        assertEquals(1, SPUtils.getWithUserId("wireless_auto_mode_12", 2).intValue());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoStartSavesTheScheduleAndRoutesOn() throws Exception {
        // A type-1 BleDevice; its deviceId "dev1" is what the posted form is checked for.
        final Device reston = add(new BleDevice(), 1);
        // SetAutoStartActivity forwards "device"; startActivity4I names it in extra_from
        Intent start = new Intent().putExtra("device", reston).putExtra("extra_from", "SetAutoStartActivity");
        final AutoStartActivity activity = Robolectric.buildActivity(AutoStartActivity.class, start).setup().get();
        ((TimePicker) activity.findViewById(R.id.tp_start)).setCurrentHour(21);
        activity.findViewById(R.id.btn_save).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        String req = request(WebUrlConfig.URL_SET_AUTO_START_CONFIG);
        // The form must carry the device id, the picked start hour 21 and sceneId 100. The request
        // text is the assertion message, so a failure shows what was actually posted.
        assertTrue(req, req.contains("deviceId=dev1") && req.contains("startHour=21") && req.contains("sceneId=100"));
        // The same object registered on the global user carries the new start hour afterwards.
        assertEquals(21, reston.autoStart.startHour);
        // After saving, the screen routes on to the device list.
        assertEquals(DeviceActivity.class.getName(), startedClass(activity));
    }

    /**
     * Keeps the clock it is given in sent and does not call the superclass, so the sleep dot
     * schedule can be checked without a device link.
     */
    static class FakeSleepDot extends SleepDotManager {
        AutoStartClock sent;

        FakeSleepDot(Context context) {
            super(context);
        }

        @Override
        public void setAutoStartAsy(AutoStartClock clock) {
            sent = clock;
        }
    }

    @Test
    public void sleepTimeIsSavedSentAndReturnsOk() throws Exception {
        FakeSleepDot manager = new FakeSleepDot(RuntimeEnvironment.getApplication());
        install(SleepDotManager.class, manager);
        // Type 10 gives deviceId "dev10", which the posted form must contain.
        final Device dot = add(new BleDevice(), 10);
        // SleepFragment: "device", request 1032
        final SleepTimeActivity activity = Robolectric.buildActivity(SleepTimeActivity.class,
                new Intent().putExtra("device", dot)).setup().get();
        ((TimePicker) activity.findViewById(R.id.tp_end)).setCurrentHour(7);
        activity.findViewById(R.id.btn_save).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        String req = request(WebUrlConfig.URL_SET_AUTO_START_CONFIG);
        assertTrue(req, req.contains("deviceId=dev10") && req.contains("endHour=7"));
        // The screen reports RESULT_OK to its caller once the save completes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, dot.autoStart.endHour);
        // The end hour reaches both the stored device and the clock handed to the manager.
        assertEquals(7, manager.sent.endHour);
    }

    @Test
    public void deviceListOpensDetailsWhoseRowsOpenTheSchedules() {
        add(new BleDevice(), 1);
        DeviceActivity list = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        // Position 0 is the only device added, the type-1 one, and it opens RestOnDetailActivity.
        list.onItemClick(null, null, 0, 0);
        Intent toDetail = shadowOf(list).getNextStartedActivity();
        assertEquals(RestOnDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        RestOnDetailActivity restOn = Robolectric.buildActivity(RestOnDetailActivity.class, toDetail).setup().get();
        restOn.findViewById(R.id.si_monitor_time).performClick();
        Intent next = shadowOf(restOn).getNextStartedActivity();
        assertEquals(AutoStartActivity.class.getName(), next.getComponent().getClassName());
        // The extra is deserialized here, so only the id is compared, not the object identity.
        assertEquals("dev1", ((Device) next.getSerializableExtra("device")).deviceId);

        // Added after the list was checked, so it does not affect position 0 above.
        Device dot = add(new BleDevice(), 10);
        SleepDotDetailActivity sleepDot = Robolectric.buildActivity(SleepDotDetailActivity.class,
                new Intent().putExtra("extra_device", dot)).setup().get();
        sleepDot.findViewById(R.id.si_monitor_time).performClick();
        assertEquals(SleepTimeActivity.class.getName(), startedClass(sleepDot));
    }

    @Test
    public void unbindPostsAndGoesBackToTheDeviceList() throws Exception {
        Device dot = add(new BleDevice(), 10);
        final SleepDotDetailActivity activity = Robolectric.buildActivity(SleepDotDetailActivity.class,
                new Intent().putExtra("extra_device", dot)).setup().get();
        // Runs the unbind task on a sleep dot screen; it posts the device's id and type, then
        // finishes the screen and opens the device list.
        new RestOnDetailActivity.UnBindTask(activity, dot).execute();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        String req = request(WebUrlConfig.URL_UNBIND_DEVICE);
        assertTrue(req, req.contains("deviceId=dev10") && req.contains("deviceType=10"));
        assertEquals(DeviceActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void noxDetailShowsTheUpgradedVersion() {
        Nox nox = add(new Nox(), 2);
        // Gives type 2 a newer firmware version before the screen is built; tearDown sets it back
        // to 0.
        GlobalInfo.getDeviceVersion((short) 2).newVerCode = 2.0f;
        // DeviceActivity: extra_device_type, extra_light_type 1, extra_device; request 1020
        Intent start = new Intent().putExtra("extra_device_type", (short) 2).putExtra("extra_light_type", 1)
                .putExtra("extra_device", nox);
        NoxWifiDetailActivity activity = Robolectric.buildActivity(NoxWifiDetailActivity.class, start).setup().get();
        SettingItem firmware = (SettingItem) activity.findViewById(R.id.si_firmware);
        firmware.performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NoxUpgradeActivity.class.getName(), forResult.intent.getComponent().getClassName());
        // The upgrade screen is told its caller by simple class name.
        assertEquals(NoxWifiDetailActivity.class.getSimpleName(), forResult.intent.getStringExtra("extra_from"));
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK,
                new Intent().putExtra("curVerCode", 2.0f).putExtra("curVerName", "2.0"));
        // The SettingItem's second child is its value text, which shows curVerName from the
        // returned result.
        assertEquals("2.0", ((TextView) firmware.getChildAt(1)).getText().toString());
    }

    @Test
    public void patchIsBoundToTheAccount() throws Exception {
        // SelectDeviceActivity2: deviceType 18
        PatchActivity activity = Robolectric.buildActivity(PatchActivity.class,
                new Intent().putExtra("deviceType", (short) 18)).setup().get();
        // Binding posts to the server; the wait below needs both the device-list reload and the
        // BindResultDialog.
        activity.findViewById(R.id.btn_add).performClick();
        // the device list is reloaded, then the bind result shows
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return request(WebUrlConfig.URL_DEVICE_LIST) != null && ShadowDialog.getLatestDialog() instanceof BindResultDialog;
            }
        });
        String req = request(WebUrlConfig.URL_BIND_DEVICE);
        // For this type the account's own user id is posted as the deviceId.
        assertTrue(req, req.contains("deviceType=18") && req.contains("deviceId=" + GlobalInfo.user.getUserId()));
    }

    @Test
    public void gestureWaveIsSavedOnTheServerAndLocally() throws Exception {
        Nox nox = add(new Nox(), 12);
        final Nox2GestureSettingActivity activity = Robolectric.buildActivity(Nox2GestureSettingActivity.class,
                new Intent().putExtra("extra_device", nox)).setup().get();
        activity.findViewById(R.id.ctv_wave_light).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the local copy, which holds the chosen gesture value once the save has
                // finished.
                return SPUtils.getWithUserIdAndDeviceType((short) 12, "sp_key_gesture_info", "").contains("light");
            }
        });
        String req = request(WebUrlConfig.NOX2_GESTURE_INFO_SET);
        // The server form names the gesture and its value separately.
        assertTrue(req, req.contains("settingItem=wave") && req.contains("settingValue=light"));
    }

    @Test
    public void switchAlbumStoresTheDevicesDefaultAlbum() {
        SceneItem a = new SceneItem();
        a.albumId = 5;
        a.albumName = "Rain";
        SceneItem b = new SceneItem();
        b.albumId = 9;
        b.albumName = "Sea";
        HomeFragment.sceneItems.clear();
        HomeFragment.sceneItems.add(a);
        HomeFragment.sceneItems.add(b);
        Nox nox = add(new Nox(), 12);
        // DialogUtil novice guide NOX2_W_MAIN: extra_device
        SwitchAlbumActivity activity = Robolectric.buildActivity(SwitchAlbumActivity.class,
                new Intent().putExtra("extra_device", nox)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        list.performItemClick(null, 1, 0);
        // Clicking position 1 picks b, so album id 9 is saved under default_album_id_12, a key
        // that carries the device type.
        assertEquals(9L, SPUtils.getWithUserId("default_album_id_12", 0L).longValue());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, since earlier tests in the same sandbox may
        // have sent others.
        assertEquals("action_home_fragment_album_list_changed", sent.get(sent.size() - 1).getAction());
    }
}
