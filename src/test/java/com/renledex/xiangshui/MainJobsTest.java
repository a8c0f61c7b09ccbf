/*
 * Checks how MainActivity turns the type and page extras of its launching or new intent into the
 * screen it opens, and what its creation starts. It also checks that creating MainActivity starts
 * DeviceService and later saves a preference flag and help addresses. Before each test, setUp
 * starts CloudServer, binds the device service through JobTests and selects web environment 3. It
 * then clears cookies and registers a fresh account with NetUtils.post. After each test, tearDown
 * releases the manager that SceneUtils returns, so the next test does not reuse it.
 */
package com.renledex.xiangshui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.mine.activitys.MessageCenterActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The main screen's push deep links and background work. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        JobTests.bindDeviceService();
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
        HashMap<String, Object> args = new HashMap<String, Object>();
        // System.nanoTime in the address gives every run its own account, so no two tests register
        // the same one.
        args.put("account", "push" + System.nanoTime() + "@mail.example");
        args.put("password", "secret1");
        args.put("way", 1);
        NetUtils.post(WebUrlConfig.URL_REGIST, args);
    }

    @After
    public void tearDown() {
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).release();
    }

    /**
     * Builds the intent a push hands to MainActivity; for example, push("0", "2") carries
     * extra_type "0" and extra_page "2", and the type decides how the page is read.
     */
    private static Intent push(String type, String page) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("extra_type", type).putExtra("extra_page", page);
    }

    @Test
    public void pushExtrasOpenTheNamedPage() throws Exception {
        // as the splash hands them on: type "0" page "2" is the message centre
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push("0", "2")).setup();
        // setup() drives the activity through create, start and resume, so the page has already
        // been opened and recorded when get() returns.
        MainActivity main = controller.get();
        // getNextStartedActivity removes the intent it returns, so the later check in this method
        // sees only the web view start.
        assertEquals(MessageCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // page "6" is the discovery tab
        controller.newIntent(push("0", "6"));
        // Idling the main looper runs the work that onNewIntent posted, so the tab is already
        // switched when it is read below.
        ShadowLooper.idleMainLooper();
        // The discovery button is looked up inside the main_rg_menus group, the same radio group
        // StartupTest counts.
        assertTrue(((RadioButton) main.findViewById(R.id.main_rg_menus).findViewById(R.id.main_menu_dt_found)).isChecked());

        // any other type opens the page as a web address
        String url = "https://discovery.vendor-b.example/static/news-1.html";
        controller.newIntent(push("1", url));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The whole address passes unchanged from extra_page into the web view's extra_url.
        assertEquals(url, web.getStringExtra("extra_url"));
    }

    @Test
    public void mainStartsTheDeviceServiceAndSavesTheHelpAddresses() throws Exception {
        // The flag must start false, so the true value asserted later can only come from this
        // activity.
        assertFalse(SleepaceApplication.getInstance().mSp.getBoolean(MainActivity.NETURL_2_NATIVE, false));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The application's shadow records every started service, and the first one recorded must
        // be DeviceService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DeviceService.class.getName(), started.getComponent().getClassName());
        // Polls for up to 10 seconds, sleeping 50 ms per step and idling the main looper so
        // results posted from background work can run; it stops as soon as the flag turns true.
        for (long end = System.currentTimeMillis() + 10000; !SleepaceApplication.getInstance().mSp
                .getBoolean(MainActivity.NETURL_2_NATIVE, false) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(SleepaceApplication.getInstance().mSp.getBoolean(MainActivity.NETURL_2_NATIVE, false));
        // A non-empty "faqs" address shows that the help addresses were stored along with the
        // flag.
        assertFalse(SleepUtil.getDescUrl("faqs").isEmpty());
    }
}
