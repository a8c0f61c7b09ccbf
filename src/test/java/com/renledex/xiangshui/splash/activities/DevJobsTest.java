/*
 * Checks the hidden environment switch on LoginActivity. Twelve clicks on a hidden view show a
 * list, and picking a row reconfigures WebUrlConfig and saves the choice in SleepaceApplication's
 * preferences. tearDown reselects environment 3 after each test, so other classes find the
 * addresses they expect.
 */
package com.renledex.xiangshui.splash.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The developers' hidden environment switch on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class DevJobsTest {

    @After
    public void tearDown() {
        WebUrlConfig.initEnvironment(3);
    }

    @Test
    public void twelveTapsOpenTheEnvironmentList() {
        // the test environment, whose socket port is 10120
        WebUrlConfig.initEnvironment(5);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View hidden = login.findViewById(R.id.test_id_tv_change_environment);
        ListView list = (ListView) login.findViewById(R.id.test_id_lv_change_environment);
        // Eleven clicks are one short: the list must stay hidden until the twelfth.
        for (int i = 0; i < 11; i++) {
            hidden.performClick();
        }
        assertEquals(View.GONE, list.getVisibility());
        hidden.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());

        // row 3 is environment 3, kept for the next start
        shadowOf(list).performItemClick(2);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(3, SleepaceApplication.getInstance().mSp.getInt("sp_key_environment", 0));
        assertEquals("https://webapi.vendor-b.example", WebUrlConfig.SERVER_HOST);
        assertEquals("ccc.vendor-b.example", WebUrlConfig.SOCKET_ADRESS);
        assertEquals(9010, WebUrlConfig.SOCKET_PORT);
        assertEquals(WebUrlConfig.SERVER_DISCOVERY_HOST + "/vendor-discovery/discovery/article/index", WebUrlConfig.URL_DISCOVERY_NEWS);

        // the last row toggles logging
        boolean log = LogUtil.logEnable;
        // Twelve more clicks reopen the list before the last row can be picked.
        for (int i = 0; i < 12; i++) {
            hidden.performClick();
        }
        shadowOf(list).performItemClick(4);
        assertNotEquals(log, LogUtil.logEnable);
        // Restores the static logging flag so other tests see its earlier value.
        LogUtil.logEnable = log;
    }
}
