/*
 * Drives DevicesControlCenterActivity under Robolectric with the user's device list set directly,
 * then checks which fragment sits in devices_type_container. Each test starts from a bound device
 * service and an emptied device list, so the page shown depends only on the devices the test adds.
 * open builds the activity through setup and drains the main looper before any lookup.
 */
package com.renledex.xiangshui.control.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.ImageView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.phone.PhoneFragment;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.utils.GlobalInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The control centre's header and page choice, and the phone help page. */
@RunWith(RobolectricTestRunner.class)
public class ControlCentreJobsTest {

    @Before
    public void setUp() {
        JobTests.bindDeviceService();
        // The device list lives on the global user and outlasts a test, so it is emptied here;
        // otherwise devices added by the two-device test would change the page the next test sees.
        GlobalInfo.user.clearDevice();
    }

    /** Home item_controller. */
    private static ActivityController<DevicesControlCenterActivity> open() {
        ActivityController<DevicesControlCenterActivity> controller = Robolectric.buildActivity(DevicesControlCenterActivity.class).setup();
        // Work posted while the activity starts, such as fragment transactions, runs only when the
        // main looper is idled; without this the container can still be empty when page() looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Fragment page(DevicesControlCenterActivity center) {
        return center.getFragmentManager().findFragmentById(R.id.devices_type_container);
    }

    @Test
    public void withoutDevicesThePhoneHelpPageShows() {
        DevicesControlCenterActivity center = open().get();
        Fragment page = page(center);
        assertEquals(PhoneFragment.class, page.getClass());
        ImageView first = (ImageView) page.getView().findViewById(R.id.iv_explain_01);
        // getCreatedFromResId names the resource the drawable was loaded from, so this proves the
        // phone help picture itself was chosen, not just that some picture is present.
        assertEquals(R.drawable.index_control_pic_phone1, shadowOf(first.getDrawable()).getCreatedFromResId());
        // the second picture has no language variant: the layout's own
        assertNotNull(((ImageView) page.getView().findViewById(R.id.iv_explain_02)).getDrawable());
    }

    @Test
    public void twoDevicesGetTabsAndTheChosenTabOpensNextTime() {
        Nox nox = new Nox();
        nox.deviceType = 2;
        nox.deviceId = "NOX-1";
        GlobalInfo.user.addDevice(nox);
        BleDevice dot = new BleDevice();
        dot.deviceType = 10;
        dot.deviceId = "DOT-1";
        GlobalInfo.user.addDevice(dot);
        // a patch (18) is not listed, or the header would be the popup of three
        BleDevice patch = new BleDevice();
        patch.deviceType = 18;
        patch.deviceId = "P-1";
        GlobalInfo.user.addDevice(patch);

        ActivityController<DevicesControlCenterActivity> controller = open();
        Class<?> first = page(controller.get()).getClass();
        // The id is used as it stands; the click swaps in the other device's page, and the looper
        // is drained so the swap has completed before the new fragment is read.
        controller.get().findViewById(R.id.emial_way_regist_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Class<?> second = page(controller.get()).getClass();
        assertNotEquals(first, second);
        // The first activity is destroyed before a new one opens, so the last check only passes if
        // the chosen page is remembered outside this activity instance.
        controller.pause().stop().destroy();

        assertEquals(second, page(open().get()).getClass());
    }
}
