/*
 * Tests DialogUtil.jugetBeforeDeviceOpt on a real WebViewActivity under Robolectric. With device
 * type 11 and Bluetooth off, it returns true and asks the system to enable Bluetooth; once the
 * adapter is on, it returns false and calls the success listener. With type 12 and no active
 * network, it returns true and shows a dialog whose right button calls the retry listener. Both
 * listeners only count calls.
 */
package com.renledex.xiangshui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The pre-checks device screens run before an operation. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

    @Test
    public void preCheckAsksForBluetoothOrNetworkFirst() {
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("extra_url", "about:blank")).setup().get();
        // Slot 0 counts optSuccess and slot 1 counts onConfirm; an array lets the anonymous
        // listeners change them.
        final int[] calls = new int[2];
        DialogUtil.DialogUtilSuccessListener ok = new DialogUtil.DialogUtilSuccessListener() {
            @Override
            public void optSuccess() {
                calls[0]++;
            }
        };
        DialogUtil.AlertDialogListener retry = new DialogUtil.AlertDialogListener() {
            @Override
            public void onConfirm() {
                calls[1]++;
            }
        };

        // a BLE Nox2 with Bluetooth off: the system is asked to switch it on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // True means the operation was held back; the checks below show no success call happened
        // here.
        assertTrue(DialogUtil.jugetBeforeDeviceOpt(screen, (short) 11, ok, retry));
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(2457, request.requestCode);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertFalse(DialogUtil.jugetBeforeDeviceOpt(screen, (short) 11, ok, retry));
        // The single success call came from the second check, so optSuccess runs before
        // jugetBeforeDeviceOpt returns.
        assertEquals(1, calls[0]);

        // a Wi-Fi Nox2W offline: a dialog whose right button retries
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Bluetooth is still on from the previous step, so for type 12 only the missing network
        // blocks the operation.
        assertTrue(DialogUtil.jugetBeforeDeviceOpt(screen, (short) 12, ok, retry));
        // Runs pending main-looper tasks before the latest dialog is looked up.
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_right).performClick();
        assertEquals(1, calls[1]);
        // Still 1: the retry click does not count as a success.
        assertEquals(1, calls[0]);
    }
}
