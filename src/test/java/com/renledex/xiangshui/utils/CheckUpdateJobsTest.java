/*
 * Checks the firmware prompt that CheckUpdateUtil.checkUpdate shows on a DeviceActivity for a
 * device of type 12. The upgrade button starts Nox2WUpgradeActivity for a result, and the ignore
 * button stops the same version from being offered again. The user, scenes, version info and
 * mClickedCloseUpdate flag are static GlobalInfo or User state shared across tests. That is why
 * setUp installs a fresh User and clears the flag, and tearDown removes devices and zeroes the
 * type-12 new version code.
 */
package com.renledex.xiangshui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.Nox2WUpgradeActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The firmware prompt for a Wi-Fi Nox that is not in the sleep scene. */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateJobsTest {

    @Before
    public void setUp() {
        // no user, scene or closed prompt left by an earlier test
        GlobalInfo.user = new User();
        User.scenes.clear();
        // Cleared so a prompt closed in an earlier test does not affect this one.
        GlobalInfo.mClickedCloseUpdate = false;
    }

    @After
    public void tearDown() {
        GlobalInfo.user.clearDevice();
        GlobalInfo.getDeviceVersion((short) 12).newVerCode = 0;
        GlobalInfo.mClickedCloseUpdate = false;
    }

    private static void click(Dialog dialog, String text) {
        // Finds the button by its visible text in the dialog's view tree, so the text must match
        // the string resource exactly.
        JobTests.findButton(dialog.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void upgradeReturnsToTheCallerAndAnIgnoredVersionIsNotOfferedAgain() {
        Nox nox = new Nox();
        nox.deviceType = 12;
        nox.deviceId = "N2W-1";
        nox.iconRes = SleepUtil.getDeviceIconByType(nox.deviceType);
        GlobalInfo.user.addDevice(nox);
        VersionInfo ver = GlobalInfo.getDeviceVersion((short) 12);
        // Current 0.8 is below new 1.2, so an update exists.
        ver.curVerCode = 0.8f;
        ver.newVerCode = 1.2f;
        DeviceActivity host = Robolectric.buildActivity(DeviceActivity.class).setup().get();

        // True means the prompt was shown.
        assertTrue(CheckUpdateUtil.checkUpdate(host, (short) 12));
        click(ShadowDialog.getLatestDialog(), host.getString(R.string.uikit_upgrade));
        ShadowActivity.IntentForResult upgrade = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Nox2WUpgradeActivity.class.getName(), upgrade.intent.getComponent().getClassName());
        // The upgrade screen is started for a result under request code 1015.
        assertEquals(1015, upgrade.requestCode);
        // a successful upgrade then finishes back to this caller
        assertEquals("CheckUpdateUtil", upgrade.intent.getStringExtra("extra_from"));

        // The flag is reset before each further check, so the final result depends only on the
        // ignore choice.
        GlobalInfo.mClickedCloseUpdate = false;
        assertTrue(CheckUpdateUtil.checkUpdate(host, (short) 12));
        click(ShadowDialog.getLatestDialog(), host.getString(R.string.uikit_ignore));
        GlobalInfo.mClickedCloseUpdate = false;
        // The same 1.2 version, once ignored, is no longer offered.
        assertFalse(CheckUpdateUtil.checkUpdate(host, (short) 12));
    }
}
