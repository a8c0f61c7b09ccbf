/*
 * Checks DeviceManager.getManager's dispatch. It tests which manager each device type yields, that
 * some types return a shared getInstance singleton while others are checked only by class, and
 * that a device carrying only a type is swapped for the user's bound device of that type. It also
 * tests that releasing one type's manager leaves another's in place. The manager() helper also
 * asserts that the chosen manager holds the very device passed in.
 */
package com.renledex.xiangshui.devicemanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.utils.GlobalInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * getManager: 每种设备类型一个管理类，并把设备交给它
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @Before
    public void setUp() {
        // 不用前面测试留下的用户和设备
        GlobalInfo.user = new User();
    }

    /**
     * Each call through here asserts identity; the type-only case therefore calls getManager
     * directly, because there the manager must hold the bound device instead.
     */
    private static DeviceManager manager(Device device) {
        DeviceManager manager = DeviceManager.getManager(RuntimeEnvironment.getApplication(), device);
        assertSame(device, manager.getDevice());
        return manager;
    }

    private static Device device(int type) {
        Device device = new Device();
        device.deviceType = (short) type;
        return device;
    }

    private static BleDevice bleDevice(int type) {
        BleDevice device = new BleDevice();
        device.deviceType = (short) type;
        return device;
    }

    @Test
    public void getManagerMapsDeviceTypes() {
        Application app = RuntimeEnvironment.getApplication();
        // AppManager 创建时绑定 DeviceService
        JobTests.bindDeviceService();

        // Types with a singleton are compared against getInstance with the same application; the
        // others are checked only by class.
        assertSame(AppManager.getInstance(app), manager(device(-1)));
        assertSame(NoxManager.getInstance(app), manager(device(2)));
        assertSame(RestonManager.getInstance(app), manager(bleDevice(9)));
        assertSame(RestonZ4Manager.class, manager(bleDevice(22)).getClass());
        assertSame(SleepDotManager.getInstance(app), manager(bleDevice(10)));
        assertSame(SleepDot502TManager.class, manager(bleDevice(16)).getClass());
        assertSame(Nox2BManager.getInstance(app), manager(bleDevice(11)));
        assertSame(Nox2WManager.getInstance(app), manager(bleDevice(12)));
        assertSame(NoxSAWManager.class, manager(bleDevice(23)).getClass());
        assertSame(NoxSABManager.class, manager(bleDevice(24)).getClass());
        assertSame(EW201WManager.class, manager(bleDevice(30)).getClass());
        // 未知类型: BleDevice 只能扫描连接，其余给 Demo 用的 DemoTcp
        assertSame(BleManager.class, manager(bleDevice(99)).getClass());
        // The same type 99 passed as a plain Device, unlike the BleDevice just above, gives the
        // DemoTcp singleton.
        assertSame(DemoTcp.getInstance(app), manager(device(99)));
        // A null device yields null rather than a manager.
        assertNull(DeviceManager.getManager(app, null));
    }

    @Test
    public void typeOnlyDeviceGetsBoundDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // 铃声选择页只给类型: Wi-Fi 的 Nox 用绑定的那台
        BleDevice bound = bleDevice(23);
        // The bound device is a separate, named object, so assertSame shows that the bound device
        // came back and not the type-only Device that was passed.
        bound.deviceName = "SA-W-1";
        GlobalInfo.user.getDevices().add(bound);
        assertSame(bound, DeviceManager.getManager(app, device(23)).getDevice());
        // No device of type 24 is bound, and the manager still reports the requested type.
        assertEquals(24, DeviceManager.getManager(app, device(24)).getDevice().deviceType);
    }

    @Test
    public void releasingOneNoxKeepsTheOthers() {
        Application app = RuntimeEnvironment.getApplication();
        // 解绑香薰灯(24)不丢掉还在用的 NoxSA-W(23)
        DeviceManager saw = DeviceManager.getManager(app, bleDevice(23));
        // Type 24 is released only after 23's manager exists; asking for 23 again must return that
        // same instance, not a rebuilt one.
        DeviceManager.getManager(app, bleDevice(24)).release();
        assertSame(saw, DeviceManager.getManager(app, bleDevice(23)));
    }
}
