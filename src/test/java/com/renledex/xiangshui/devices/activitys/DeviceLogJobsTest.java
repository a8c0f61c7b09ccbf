/*
 * Drives the Nox2W detail screen's developer log row against the WifiNoxDevice server, which runs
 * once for the whole class. The test clears leftover screens and installs a signed-in user who
 * owns a type-12 Nox. It stores that device's address under the preference key it is read from,
 * clicks the row, and pumps the main looper until a toast appears. It passes when the toast shows
 * the success string and the crash-log folder holds a file named with "stderr_". The global user
 * and the Nox2W manager are restored in finally.
 */
package com.renledex.xiangshui.devices.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.hosts.WifiNoxDevice;
import com.renledex.xiangshui.utils.CrashHandler;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SPUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The developers' log row on the Nox2W detail page pulls the device's logs from the address the app keeps for it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLogJobsTest {

    /**
     * Started once before any test, so the device is reachable before the detail screen is built.
     */
    @BeforeClass
    public static void startDevices() throws Exception {
        WifiNoxDevice.start();
    }

    @AfterClass
    public static void stopDevices() {
        WifiNoxDevice.stop();
    }

    @Test
    public void logRowPullsTheDeviceLogsFromTheAddressKeptForIt() throws Exception {
        // screens that earlier tests left waiting on replies are finished, so the replies find them gone
        for (Activity left; (left = SleepaceApplication.getInstance().popActivity()) != null; ) {
            left.finish();
        }
        // The previous global user is kept here so finally can put it back even when an assertion
        // fails.
        User saved = GlobalInfo.user;
        try {
            GlobalInfo.user = new User();
            GlobalInfo.user.setUserId(1235);
            Nox nox = new Nox();
            nox.deviceType = 12;
            nox.deviceId = WifiNoxDevice.NAME_NOX2W;
            GlobalInfo.user.addDevice(nox);
            // where Nox2WManager keeps the address it found
            SPUtils.saveWithUserIdAndDeviceType((short) 12, "nox2_temp_ip", WifiNoxDevice.ip((short) 12));
            NoxBleDetalActivity detail = Robolectric.buildActivity(NoxBleDetalActivity.class,
                    new Intent().putExtra("extra_device", nox)).setup().get();

            detail.findViewById(R.id.nox_sync_log).performClick();
            // Polls for up to 10000 ms in 50 ms sleeps, idling the main looper on each pass so
            // results posted from background work reach the UI. The loop stops at the first toast
            // of any kind, so a failure toast also ends it early.
            for (long end = System.currentTimeMillis() + 10000; ShadowToast.shownToastCount() == 0
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
                ShadowLooper.idleMainLooper();
            }
            // Reads the text from the newest toast's view, which this cast takes to be a TextView.
            assertEquals(detail.getString(R.string.sync_log_success),
                    ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
            // stderr.log is kept in the app's log folder
            String[] logs = new File(CrashHandler.LOG_DIR).list();
            // list() gives null when the folder does not exist; the null check turns that into a
            // plain assertion failure. Joining the names lets any file containing stderr_ pass.
            assertTrue(logs != null && Arrays.toString(logs).contains("stderr_"));
        } finally {
            GlobalInfo.user = saved;
            // Releases the manager so its link to the device does not carry into later test
            // classes.
            Nox2WManager.getInstance(RuntimeEnvironment.getApplication()).release();
        }
    }
}
