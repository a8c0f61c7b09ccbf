package com.renledex.xiangshui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** Set-up and waiting that the job tests share. */
public final class JobTests {

    private JobTests() {
    }

    /** Runs the main looper until the condition holds (replies and devices answer from other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // the looper's clock keeps pace with the devices' real time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** Runs the main looper until the condition holds, for at most that many milliseconds. */
    public static void waitIdle(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** The phone on Wi-Fi. */
    public static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Binds DeviceService for "AppManager", as AppManager does when it is created. */
    public static void bindDeviceService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, DeviceService.class).setAction("AppManager");
        DeviceService service = Robolectric.buildService(DeviceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DeviceService.class), service.onBind(bind));
    }

    /** Signs up a new account on the cloud stand-in (signed in after it) and returns the reply. */
    public static JSONObject signUp(String account) throws Exception {
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("account", account);
        args.put("password", "secret1");
        args.put("way", "1");
        return new JSONObject(NetUtils.post(WebUrlConfig.URL_REGIST, args));
    }

    /** Binds a device on the cloud and loads the account's devices as login does. */
    public static Device bindDevice(String id, int type) throws Exception {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("deviceId", id);
        args.put("deviceType", type);
        assertEquals(0, new JSONObject(NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args)).getInt("status"));
        loadDevices();
        return GlobalInfo.user.getDevice((short) type);
    }

    /** The account's devices as login loads them. */
    public static void loadDevices() throws Exception {
        String res = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null);
        JsonParser.parseDeviceInfo(new JSONObject(res).getJSONArray("data").toString(), false);
    }

    /** The button of that text in the view's tree, or null. */
    public static View findButton(View view, String text) {
        return find(view, Button.class, text);
    }

    /** The text view (a label or a button) of that text in the view's tree, or null. */
    public static View findText(View view, String text) {
        return find(view, TextView.class, text);
    }

    private static View find(View view, Class<? extends TextView> kind, String text) {
        if (kind.isInstance(view) && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), kind, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** SystemClock.sleep off the main thread takes a fiftieth of its time in real time, so paced loops wait for the devices. */
    @Implements(value = android.os.SystemClock.class, isInAndroidSdk = false)
    public static class PacedSystemClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    Thread.sleep(ms / 50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            ShadowPausedSystemClock.sleep(ms);
        }
    }
}
