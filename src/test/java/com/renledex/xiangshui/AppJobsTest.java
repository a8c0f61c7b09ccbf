/*
 * Checks the application's screen-off exit timer: a screen-off broadcast posts the stored kill
 * runnable on the app handler, screen-on removes it, and shouldKillAPP is true with nothing
 * running but false once an upgrade is flagged.
 */
package com.renledex.xiangshui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renledex.xiangshui.utils.GlobalInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The process exits three minutes after the screen goes off, unless something keeps it. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @After
    public void tearDown() {
        // GlobalInfo is static, so the flag is reset here; otherwise it would carry into later
        // tests.
        GlobalInfo.APP_IS_UPGRADE = false;
    }

    @Test
    public void screenOffSchedulesTheExitCheckAndScreenOnCancelsIt() {
        SleepaceApplication app = SleepaceApplication.getInstance();
        // Taken by reflection so the assertions check this exact Runnable instance.
        Runnable killCheck = ReflectionHelpers.getField(app, "mKillSelfRunnable");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered on the main looper, so it must run before each check.
        ShadowLooper.idleMainLooper();
        assertTrue(app.mHandler.hasCallbacks(killCheck));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertFalse(app.mHandler.hasCallbacks(killCheck));

        // nothing running: the check would exit; an app upgrade keeps the process
        assertTrue(app.shouldKillAPP(app));
        GlobalInfo.APP_IS_UPGRADE = true;
        assertFalse(app.shouldKillAPP(app));
    }
}
