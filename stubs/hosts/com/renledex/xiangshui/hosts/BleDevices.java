// Stand-in for the BLE devices (RestOn 1/9/22, pillow 3, sleep dots 10/16/17, Nox2 11, NoxSA-B 24, EW201W 30, and the Wi-Fi set-up of Nox2W 12 and NoxSA-W 23): peripherals behind Robolectric's Bluetooth shadows.
package com.renledex.xiangshui.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.renledex.xiangshui.devicemanager.ble.BleHelper;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * One peripheral per device type (and the Demo screen's RestOn Z2 at {@link #DEMO_ADDRESS}), each with a name (the app lists the name as the device id) and an
 * address ({@link #address(short)}). While the app scans, every peripheral is reported to its scan
 * callback. On connectGatt the peripheral offers the app's service UUIDs (write 0xffe5/0xffe9,
 * notify 0xffe0/0xffe4 with descriptor 0x2902, as in BleHelper), links, takes the app's writes
 * (20-byte slices of DataPacket frames) and notifies its answers in 20-byte slices.
 * <p>
 * Nox2 (11), NoxSA-B (24) and EW201W (30) answer as the Nox2 family device of {@link WifiNoxDevice}; Nox2W (12) and
 * NoxSA-W (23) are the Wi-Fi devices of {@link WifiNoxDevice} themselves (started first), which take their Wi-Fi
 * account over BLE and are then on Wi-Fi with it, under the names their Wi-Fi search answers to. The monitors
 * (RestOn, pillow, sleep dots) keep collect status (message 5), automatic start (6) and the
 * real-time view (7, posting one record a second while on and collecting), answer history (RestOn 11,
 * sleep dots 81: one record a minute since collecting began), environment data (RestOn 34, sleep
 * dots 67) and firmware transfer (112/113).
 * <p>
 * Start: {@link #start()} inside Robolectric (a test or the launcher), after the app's BleHelper can
 * be made; it hooks the peripherals into the current Bluetooth shadows again on each call (a test
 * calls it in its set-up). {@link #stop()} ends the links.
 */
public class BleDevices {

    private static final short[] TYPES = {1, 3, 9, 10, 11, 12, 16, 17, 22, 23, 24, 30};
    private static final Map<String, Peripheral> sPeripherals = new LinkedHashMap<>();
    /** The RestOn Z2 (type 9) that the developer's Demo screen connects, at its fixed address and id. */
    static final String DEMO_ADDRESS = "CC:3A:12:F6:13:2B";
    static final String DEMO_NAME = "Z2-0016300029";
    private static Thread sAdvertiser;

    /** What a peripheral answers: the frames to notify for one request frame. */
    interface Core {
        List<byte[]> answer(byte[] frame);
    }

    static class Peripheral {
        final short type;
        final String name;
        final String address;
        final Core core;
        BluetoothGatt gatt;
        BluetoothGattCallback app;
        byte[] recv = new byte[0];
        final LinkedBlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
        final Thread sender;

        Peripheral(short type) {
            this(type, name(type), address(type));
        }

        Peripheral(short type, String name, String address) {
            this.type = type;
            this.name = name;
            this.address = address;
            this.core = type == 11 || type == 24 || type == 30 ? new NoxCore(new WifiNoxDevice(type, null, name))
                    : type == 12 || type == 23 ? new NoxCore(WifiNoxDevice.device(type)) : new MonitorCore(type);
            sender = new Thread("ble-device-" + type) {
                @Override
                public void run() {
                    send();
                }
            };
            sender.setDaemon(true);
            sender.start();
        }

        /** Queues frames for the app; one sender notifies them in order, in slices of at most 20 bytes. */
        void notifyApp(List<byte[]> frames) {
            outbox.addAll(frames);
        }

        private void send() {
            while (true) {
                byte[] f;
                try {
                    f = outbox.take();
                } catch (InterruptedException e) {
                    return;
                }
                BluetoothGatt g;
                BluetoothGattCallback cb;
                synchronized (this) {
                    g = gatt;
                    cb = app;
                }
                for (int i = 0; g != null && cb != null && i < f.length; i += 20) {
                    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BleHelper.BLE_NOTIFY_CHARACTERISTIC_UUID,
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                    c.setValue(Arrays.copyOfRange(f, i, Math.min(f.length, i + 20)));
                    cb.onCharacteristicChanged(g, c);
                }
            }
        }

        /** A written slice: frames are joined by their length and answered. */
        void written(byte[] value) {
            List<byte[]> frames = new ArrayList<>();
            synchronized (this) {
                byte[] all = Arrays.copyOf(recv, recv.length + value.length);
                System.arraycopy(value, 0, all, recv.length, value.length);
                int len;
                while ((len = DataPacket.frameLength(all, all.length)) > 0 && len <= all.length) {
                    frames.add(Arrays.copyOf(all, len));
                    all = Arrays.copyOfRange(all, len, all.length);
                }
                recv = all;
            }
            for (byte[] f : frames) {
                notifyApp(core.answer(f));
            }
        }
    }

    static class NoxCore implements Core {
        final WifiNoxDevice device;

        NoxCore(WifiNoxDevice device) {
            this.device = device;
        }

        @Override
        public List<byte[]> answer(byte[] frame) {
            return device.answer(frame);
        }
    }

    /** RestOn, pillow and sleep dots as monitors. */
    static class MonitorCore implements Core {
        final boolean sleepDot;
        boolean collecting;
        int collectStart;
        int collectEnd;
        boolean viewing;
        byte[] autoStart = new byte[6];
        int firmwareBytes;

        MonitorCore(short type) {
            sleepDot = type == 10 || type == 16 || type == 17;
        }

        @Override
        public synchronized List<byte[]> answer(byte[] frame) {
            ByteBuffer in = ByteBuffer.wrap(frame);
            byte type = in.get();
            byte msg = in.get();
            in.getShort();
            ByteBuffer out = ByteBuffer.allocate(2048);
            byte rsp = 0;
            int now = (int) (System.currentTimeMillis() / 1000);
            switch (msg) {
                case 5: // collect: 1 start, 0 stop
                    boolean start = in.get() == 1;
                    if (start && !collecting) {
                        collectStart = now;
                    } else if (!start && collecting) {
                        collectEnd = now;
                    }
                    collecting = start;
                    break;
                case 6: // automatic start: flag hour minute weekday minutes(2)
                    in.get(autoStart);
                    break;
                case 7: // real-time view: 1 on, 0 off
                    viewing = in.get() == 1;
                    break;
                case 11: // RestOn history: start(4) index(4) count(2) fields -> fields count records
                    if (sleepDot) {
                        rsp = 1;
                        break;
                    }
                    history(in, out, now);
                    break;
                case 81: // sleep dot history: start(4) index(2) count(1) -> count, breath heart temp humidity state
                    if (!sleepDot) {
                        rsp = 1;
                        break;
                    }
                    sleepDotHistory(in, out, now);
                    break;
                case 34: // environment: temperature(2, 1/100 °C) humidity(1); 67 on sleep dots
                case 67:
                    if (sleepDot != (msg == 67)) {
                        rsp = 1;
                        break;
                    }
                    out.putShort((short) 2350).put((byte) 45);
                    break;
                case 112: // firmware summary
                    firmwareBytes = 0;
                    break;
                case 113: // firmware data: offset(4) len(2) data
                    in.getInt();
                    firmwareBytes += in.getShort() & 0xFFFF;
                    break;
                default:
                    rsp = 1;
                    break;
            }
            out.flip();
            List<byte[]> frames = new ArrayList<>();
            frames.add(WifiNoxDevice.frame(type, msg, rsp, out));
            return frames;
        }

        /** Minutes recorded from startTime: while collecting, up to now or the stop. */
        private int recorded(int startTime, int now) {
            int end = collecting ? now : collectEnd;
            return startTime < collectStart || collectStart == 0 ? 0 : Math.max(0, (end - startTime) / 60);
        }

        private void sleepDotHistory(ByteBuffer in, ByteBuffer out, int now) {
            int startTime = in.getInt();
            int index = in.getShort() & 0xFFFF;
            int count = in.get() & 0xFF;
            int n = Math.max(0, Math.min(count, recorded(startTime, now) - index));
            out.put((byte) n);
            for (int i = index; i < index + n; i++) {
                out.put((byte) (14 + i % 3)).put((byte) (60 + i % 5)).put((byte) 23).put((byte) 45).put((byte) (i < 20 ? 0 : 1));
            }
        }

        /** Records of minute i of the session (a sleeper at rest): breath, heart, movement, sleep state. */
        private void history(ByteBuffer in, ByteBuffer out, int now) {
            int startTime = in.getInt();
            int index = in.getInt();
            int count = in.getShort() & 0xFFFF;
            int fields = in.get() & 0xFF;
            byte[][] desc = new byte[fields][2];
            for (byte[] d : desc) {
                in.get(d);
            }
            int available = recorded(startTime, now);
            int n = Math.max(0, Math.min(count, Math.min(available - index, (out.capacity() - 64) / Math.max(1, fields * 2))));
            out.put((byte) fields);
            for (byte[] d : desc) {
                out.put(d);
            }
            out.putShort((short) n);
            for (int i = index; i < index + n; i++) {
                for (byte[] d : desc) {
                    int v;
                    switch (d[0]) {
                        case 0:
                            v = 14 + i % 3;
                            break;
                        case 1:
                            v = 60 + i % 5;
                            break;
                        case 2:
                            v = i % 17 == 0 ? 1 : 0;
                            break;
                        case 3:
                            v = i < 20 ? 0 : 1;
                            break;
                        case 16:
                            v = 23;
                            break;
                        case 17:
                            v = 45;
                            break;
                        default:
                            v = 0;
                            break;
                    }
                    for (int k = d[1] - 1; k >= 0; k--) {
                        out.put((byte) (v >> (8 * k)));
                    }
                }
            }
        }

        /** One real-time record (type 1, message 7): count(1) state(2) status heart breath temp(2) humidity noise light(2). */
        synchronized byte[] realTime(long t) {
            if (!viewing || !collecting) {
                return null;
            }
            ByteBuffer b = ByteBuffer.allocate(12);
            b.put((byte) 1).putShort((short) 0).put((byte) 0).put((byte) (58 + t % 7)).put((byte) (14 + t % 3))
                    .putShort((short) 2350).put((byte) 45).put((byte) 30).putShort((short) 2);
            b.flip();
            return WifiNoxDevice.frame(DataPacket.PacketHead.TYPE_POST, (byte) 7, null, b);
        }
    }

    // ---------------- start / stop ----------------

    public static synchronized void start() {
        if (sPeripherals.isEmpty()) {
            for (short type : TYPES) {
                sPeripherals.put(address(type), new Peripheral(type));
            }
            sPeripherals.put(DEMO_ADDRESS, new Peripheral((short) 9, DEMO_NAME, DEMO_ADDRESS));
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        final BleHelper helper = BleHelper.getInstance(app);
        final BluetoothAdapter adapter = helper.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        // Robolectric makes a new default adapter for each test while BleHelper keeps its first one:
        // the framework (BluetoothDevice, BluetoothGatt) and BluetoothUtil ask the default one
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (final Peripheral p : sPeripherals.values()) {
            BluetoothDevice device = adapter.getRemoteDevice(p.address);
            ShadowBluetoothDevice sd = shadowOf(device);
            sd.setName(p.name);
            sd.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
                @Override
                public void onNewGattConnection(BluetoothGatt gatt) {
                    link(helper, p, gatt);
                }
            });
        }
        if (sAdvertiser == null) {
            sAdvertiser = new Thread("ble-devices") {
                @Override
                public void run() {
                    advertise(adapter);
                }
            };
            sAdvertiser.setDaemon(true);
            sAdvertiser.start();
        }
    }

    public static synchronized void stop() {
        if (sAdvertiser != null) {
            sAdvertiser.interrupt();
            sAdvertiser = null;
        }
        BluetoothAdapter adapter = BleHelper.getInstance(RuntimeEnvironment.getApplication()).getBluetoothAdapter();
        for (Peripheral p : sPeripherals.values()) {
            // gone: the app's reconnect after the drop finds no peripheral
            shadowOf(adapter.getRemoteDevice(p.address)).setGattConnectionInterceptor(null);
            synchronized (p) {
                if (p.gatt != null && p.app != null) {
                    p.app.onConnectionStateChange(p.gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
                }
                p.gatt = null;
                p.app = null;
            }
            p.sender.interrupt();
        }
        sPeripherals.clear();
    }

    /** The address of the peripheral of a type. */
    public static String address(short type) {
        return String.format("C0:FF:EE:00:00:%02X", type);
    }

    /** The name (the id the app lists) of the peripheral of a type. */
    public static String name(short type) {
        if (type == 12 || type == 23) {
            return type == 12 ? WifiNoxDevice.NAME_NOX2W : WifiNoxDevice.NAME_NOXSAW;
        }
        return String.format("BLE%02d000000001", type);
    }

    /** Reports the peripherals to each scan callback once; sends real-time records once a second. */
    private static void advertise(BluetoothAdapter adapter) {
        Set<BluetoothAdapter.LeScanCallback> served = new HashSet<>();
        long lastSecond = 0;
        while (!Thread.currentThread().isInterrupted()) {
            Set<BluetoothAdapter.LeScanCallback> scanning = new HashSet<>(shadowOf(adapter).getLeScanCallbacks());
            served.retainAll(scanning);
            List<Peripheral> all;
            synchronized (BleDevices.class) {
                all = new ArrayList<>(sPeripherals.values());
            }
            for (BluetoothAdapter.LeScanCallback cb : scanning) {
                if (served.add(cb)) {
                    for (Peripheral p : all) {
                        cb.onLeScan(adapter.getRemoteDevice(p.address), -50, new byte[0]);
                    }
                }
            }
            long second = System.currentTimeMillis() / 1000;
            if (second != lastSecond) {
                lastSecond = second;
                for (Peripheral p : all) {
                    if (p.core instanceof MonitorCore) {
                        byte[] f = ((MonitorCore) p.core).realTime(second);
                        if (f != null) {
                            List<byte[]> frames = new ArrayList<>();
                            frames.add(f);
                            p.notifyApp(frames);
                        }
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The app's connectGatt: offer the services, take over the callback, then link. */
    private static void link(BleHelper helper, final Peripheral p, final BluetoothGatt gatt) {
        final ShadowBluetoothGatt sg = shadowOf(gatt);
        BluetoothGattService writeService = new BluetoothGattService(BleHelper.BLE_WRITE_SERVER_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleHelper.BLE_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        writeService.addCharacteristic(write);
        BluetoothGattService notifyService = new BluetoothGattService(BleHelper.BLE_NOTIFY_SERVER_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleHelper.BLE_NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BleHelper.BLE_NOTIFY_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        notifyService.addCharacteristic(notify);
        sg.addDiscoverableService(writeService);
        sg.addDiscoverableService(notifyService);
        sg.allowCharacteristicNotification(notify);

        final BluetoothGattCallback app = sg.getGattCallback();
        synchronized (p) {
            p.gatt = gatt;
            p.app = app;
            p.recv = new byte[0];
        }
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c.getUuid().equals(BleHelper.BLE_WRITE_UUID) && c.getValue() != null) {
                    p.written(c.getValue());
                }
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }
        });
        // the phone's Bluetooth service lists the link as a connected GATT device
        BluetoothManager manager = bluetoothManager(helper);
        if (manager != null && manager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT) != BluetoothProfile.STATE_CONNECTED) {
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
        }
        // the link comes up once connectGatt has returned the gatt to the app, at once: the app's clock
        // (Robolectric's SystemClock.sleep on its threads) runs ahead of real time towards its connect timeout
        Thread t = new Thread("ble-device-link") {
            @Override
            public void run() {
                for (int i = 0; i < 2000 && appGatt(helper) != gatt; i++) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                sg.notifyConnection(p.address);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private static BluetoothGatt appGatt(BleHelper helper) {
        try {
            Field f = BleHelper.class.getDeclaredField("mBluetoothGatt");
            f.setAccessible(true);
            return (BluetoothGatt) f.get(helper);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static BluetoothManager bluetoothManager(BleHelper helper) {
        try {
            Field f = BleHelper.class.getDeclaredField("mBluetoothManager");
            f.setAccessible(true);
            return (BluetoothManager) f.get(helper);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
