/*
 * Launches the app through Launcher and checks which activity the launch ends on, against hosts
 * that start once before the class and stop after it. The first test launches with no saved
 * credentials and accepts either the welcome screen or the sign-in screen. The second test
 * registers a new account, clears cookies and saves the account and password in the "sleepace_sp"
 * preferences. It then launches and expects MainActivity with four radio-button tabs.
 */
package com.renledex.xiangshui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renledex.xiangshui.hosts.Hosts;
import com.renledex.xiangshui.hosts.Launcher;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.splash.activities.WelcomActivity;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** The app starts as the launcher starts it: a new user lands on welcome or sign-in, a saved one at home. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        Hosts.start();
    }

    @AfterClass
    public static void stopHosts() {
        Hosts.stop();
    }

    @Test
    public void aNewUserReachesWelcomeOrSignIn() throws Exception {
        Activity screen = Launcher.launch();
        // The class name is the failure message, so a wrong landing screen is named in the report.
        assertTrue(screen.getClass().getName(), screen instanceof WelcomActivity || screen instanceof LoginActivity);
    }

    @Test
    public void aSavedAccountReachesHomeWithFourTabs() throws Exception {
        String account = "start-" + System.nanoTime() + "@mail.example";
        // Environment 3 is selected before registering, as every other registering test here does.
        WebUrlConfig.initEnvironment(3);
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("account", account);
        args.put("password", "secret1");
        args.put("way", 1);
        NetUtils.post(WebUrlConfig.URL_REGIST, args);
        // Cookies are cleared after registering, so the launch does not start with the
        // registration's session cookies.
        NetUtils.clearCookie();
        // commit() writes synchronously, so the credentials are in place before Launcher.launch
        // reads the preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("sleepace_sp", 0).edit()
                .putString("account", account).putString("password", "secret1").commit();

        Activity screen = Launcher.launch();

        assertEquals(MainActivity.class, screen.getClass());
        RadioGroup tabs = (RadioGroup) screen.findViewById(R.id.main_rg_menus);
        // Only RadioButton children are counted, so any other view inside the group does not
        // change the total of four.
        int buttons = 0;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            buttons += tabs.getChildAt(i) instanceof RadioButton ? 1 : 0;
        }
        assertEquals(4, buttons);
    }
}
