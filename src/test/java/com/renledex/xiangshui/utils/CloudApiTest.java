/*
 * Exercises NetUtils, and the parsers that read its replies, against CloudServer. It covers
 * sign-in through SleepUtil.CommonLoginMethod, phone sign-up with an SMS code, device binding and
 * listing, alarm creation through DeviceManager, and album selection. Each test except the SMS one
 * first signs up a fresh e-mail account, and later calls rely on the session cookie this leaves.
 * setUp drops cookies and reselects environment 3 beforehand.
 */
package com.renledex.xiangshui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.splash.bean.CheckUserExistResultBean;
import com.renledex.xiangshui.splash.bean.LoginResultBean;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * NetUtils against the cloud stand-in, reached by environment 3's host names (the test run maps
 * them to this machine and trusts the stand-in's certificate).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {

    /**
     * Static, so it keeps rising across tests within the run.
     */
    private static int sAccounts;

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Before
    public void setUp() {
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
    }

    private static HashMap<String, Object> args(Object... kv) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static int status(String json) throws Exception {
        return new JSONObject(json).getInt("status");
    }

    /** A new e-mail account, signed in. */
    private static String signUp() throws Exception {
        // E.g. the first call gives "sleeper1-" followed by nanoTime and "@mail.example".
        String email = "sleeper" + (++sAccounts) + "-" + System.nanoTime() + "@mail.example";
        String res = NetUtils.post(WebUrlConfig.URL_REGIST, args("account", email, "password", "secret1", "way", "1"));
        assertEquals(0, new Gson().fromJson(res, LoginResultBean.class).getStatus());
        return email;
    }

    @Test
    public void signInChecksThePasswordAndKeepsTheSession() throws Exception {
        String email = signUp();
        // Signed out before the sign-in checks.
        NetUtils.clearCookie();

        // LoginActivity's LoginTask
        LoginActivity.LoginArgs wrong = new LoginActivity.LoginArgs();
        wrong.setAccount(email);
        wrong.setPassword("secret2");
        // Returns false for a wrong password and records the reply status on the args object.
        assertFalse(SleepUtil.CommonLoginMethod(wrong, -1, RuntimeEnvironment.getApplication(), new ArrayList<User>(), 1, null, 0));
        assertEquals(2017, wrong.getStatus());
        // Status 1 from the device list shows the failed sign-in left no session.
        assertEquals(1, status(NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null)));

        LoginActivity.LoginArgs right = new LoginActivity.LoginArgs();
        right.setAccount(email);
        right.setPassword("secret1");
        assertTrue(SleepUtil.CommonLoginMethod(right, -1, RuntimeEnvironment.getApplication(), new ArrayList<User>(), 1, null, 0));
        assertEquals(email, GlobalInfo.user.email);
        // A session id is kept after success, and the device list then answers with status 0.
        assertFalse(NetUtils.SID.isEmpty());
        assertEquals(0, status(NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null)));
    }

    @Test
    public void phoneSignUpNeedsTheSmsCode() throws Exception {
        // The "+86 " prefix is part of the account string and so also of the SMS property key.
        String phone = "+86 139" + String.format("%08d", System.nanoTime() % 100000000L);
        assertEquals(0, status(NetUtils.post(WebUrlConfig.GET_VERIFICATION_CODE_URL, args("account", phone, "way", "2", "imei", "x"))));
        String code = System.getProperty("cloud.sms." + phone);

        // Prefixing "x" yields a code that cannot equal the real one.
        String bad = NetUtils.post(WebUrlConfig.URL_REGIST, args("account", phone, "password", "secret1", "way", "2", "code", "x" + code));
        assertEquals(2011, status(bad));
        String good = NetUtils.post(WebUrlConfig.URL_REGIST, args("account", phone, "password", "secret1", "way", "2", "code", code));
        assertEquals(0, status(good));
        CheckUserExistResultBean exist = new Gson().fromJson(NetUtils.post(WebUrlConfig.URL_CHECK_USER_EXIST,
                args("account", phone, "way", "2")), CheckUserExistResultBean.class);
        assertTrue(exist.getData().isExist());
    }

    @Test
    public void boundDeviceIsListedForItsOwner() throws Exception {
        signUp();
        assertEquals(0, status(NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args("deviceId", "NOX-7", "deviceType", "11",
                "deviceName", "Nox 2", "deviceVersion", "1.10", "macAddr", "AA:BB:CC:00:11:22"))));

        JSONObject list = new JSONObject(NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null));
        // Fills GlobalInfo.user's device list from the reply's data array.
        JsonParser.parseDeviceInfo(list.getJSONArray("data").toString(), false);
        List<Device> devices = GlobalInfo.user.getDevices();
        assertEquals(1, devices.size());
        assertEquals("NOX-7", devices.get(0).deviceId);
        assertEquals(11, devices.get(0).deviceType);

        // The new sign-up replaces the session, so the next bind comes from a different owner and
        // gets status 2012.
        signUp();   // another account may not take it
        assertEquals(2012, status(NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args("deviceId", "NOX-7", "deviceType", "11"))));
    }

    @Test
    public void addedAlarmIsReadBack() throws Exception {
        signUp();
        Device nox = new Device();
        nox.deviceType = 11;
        nox.deviceId = "NOX-9";
        SceneAlarmClock alarm = new SceneAlarmClock();
        alarm.setDeviceId("NOX-9");
        alarm.setDeviceType((short) 11);
        alarm.startHour = 6;
        alarm.startMinute = 45;
        alarm.isOpen = 1;
        DeviceManager manager = DeviceManager.getManager(RuntimeEnvironment.getApplication(), nox);

        // The server assigns the returned alarm a positive seqid.
        SceneAlarmClock added = manager.alarmAddHttp(alarm);
        assertTrue(added.seqid > 0);
        // Fetches the alarms from the server before they are read back for scene id 100 and device
        // type 11.
        assertTrue(SceneUtils.getClockInfos());
        List<SceneAlarmClock> alarms = SceneUtils.getAlarmClocks(100, (short) 11);
        assertEquals(1, alarms.size());
        assertEquals(added.seqid, alarms.get(0).seqid);
        assertEquals(6, alarms.get(0).startHour);
        assertEquals(45, alarms.get(0).startMinute);
    }

    @Test
    public void albumListMarksTheChosenAlbum() throws Exception {
        signUp();
        // Home's request: the top albums for the phone (-1) as sleep aid
        HashMap<String, Object> list = args("top", 1, "deviceType", -1, "sceneId", 100, "startNum", 0, "endNum", 3);
        String albums = WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SLEEP_THEME_ALBUM_LIST2;
        assertTrue(JsonParser.parseAlbumInfo(NetUtils.post(albums, list, true)));
        // The second album is chosen so the selection differs from the first.
        long second = HomeFragment.sceneItems.get(1).albumId;

        assertEquals(0, status(NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SLEEP_THEME_UPDATE_SELECTED_ALBUM,
                args("albumId", second, "sceneId", 100, "deviceType", -1), true)));
        assertTrue(JsonParser.parseAlbumInfo(NetUtils.post(albums, list, true)));
        // more albums than Home shows: the selection is offset into the endless gallery
        assertEquals(second, HomeFragment.sceneItems.get(HomeFragment.selectScenePos % 5).albumId);
    }
}
