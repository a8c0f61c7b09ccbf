/*
 * Manages a single Android Bluetooth LE link as a process-wide singleton: it scans with the
 * adapter's LE scan, connects to a GATT server by address, finds a fixed write characteristic and
 * notify characteristic, turns on notifications, and passes incoming bytes and state changes to
 * registered listeners. One BleManager, the master, owns the link at a time. Listeners hear events
 * only when their getMaster() matches it, and disconnect and send ignore any other caller. A
 * connection moves through connectDevice, connect, onConnectionStateChange, discoverServices,
 * onServicesDiscovered, initCharacteristic and doCallback; send is accepted only after
 * initCharacteristic. Connection failures and drops go through tryReconnect before the link is
 * torn down.
 */
package com.renledex.xiangshui.devicemanager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.interfs.IBleCallBack;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.BleManager;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BleHelper {

    public static final String ACTION_FULL_POWER = "com.renledex.xiangshui.Device_FullPower";
    /**
     * Scan length in milliseconds used by the one-argument scanBleDevice; stopScanTask is posted
     * with this delay.
     */
    public static int SCAN_PERIOD = 5000;
    /**
     * Milliseconds after each connect call before connectTimeoutTask disconnects the master; the
     * task is cancelled only in initCharacteristic or disconnect.
     */
    public static int CONNECT_TIMEOUT = 20000;
    public static final int REQCODE_OPEN_BT = 2457;
    private static BleHelper instance;
    private static final String TAG = BleHelper.class.getSimpleName();

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing
     * ENABLE_NOTIFICATION_VALUE to it turns on notifications.
     */
    public static final UUID BLE_NOTIFY_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The notify and write services and characteristics below are the ones onServicesDiscovered
     * looks for first.
     */
    public static final UUID BLE_NOTIFY_SERVER_UUID =
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_NOTIFY_CHARACTERISTIC_UUID =
            UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_WRITE_SERVER_UUID =
            UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_WRITE_UUID =
            UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    public static final UUID FILE_UUID =
            UUID.fromString("00001105-0000-1000-8000-00805F9B34FB");
    /**
     * Monitor for the double-checked creation in getInstance.
     */
    private final static byte[] mLock = new byte[0];
    /**
     * Recorded in doCallback so getConnectionState can check it against the system's GATT state.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Current GATT handle; every callback compares its gatt argument with this field, so events
     * from a closed earlier connection are dropped; closeGatt sets it to null.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;

    private BluetoothGattCharacteristic gcWrite;
    private BluetoothGattCharacteristic gcNotify;
    private boolean mScanning;
    /**
     * Holds BluetoothProfile constants: CONNECTING from connect, CONNECTED from
     * initCharacteristic, DISCONNECTED from a drop or disconnect.
     */
    private int mConnectionState;
    /**
     * Handler bound to the looper of the thread that first builds the singleton; all timeouts and
     * delayed setup steps run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Current owner of the link; listener events, send and disconnect are all filtered against it.
     */
    private BleManager master;

    /**
     * Written by the GATT callback thread in onCharacteristicWrite and polled by the send loop on
     * the caller's thread, hence volatile.
     */
    private volatile boolean mSendOk;

    /**
     * Guarded by this object's monitor; events iterate over a copy so that a listener can register
     * or unregister during a callback.
     */
    private ArrayList<IBleCallBack> mListeners;
    /**
     * Last address passed to connect; tryReconnect reconnects to it.
     */
    private String btAddress;
    private final BluetoothAdapter.LeScanCallback mLeScanCallback
            = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results go only to listeners bound to the current master.
            for (IBleCallBack listener : listenersSnapshot()) {
                if (listener.getMaster() == master) {
                    listener.onLeScan(device, rssi, scanRecord);
                }
            }
        }
    };

    /**
     * Pushes a state to the current master's listeners, using a snapshot of the list.
     */
    private void callbackState(CONNECTION_STATE state) {
        for (IBleCallBack listener : listenersSnapshot()) {
            LogUtil.log(TAG+" callbackState state:"+state+",listener:"+listener);
            if (listener.getMaster() == master) {
                listener.onBleStateChanged(state);
            }
        }
    }

    BluetoothManager mBluetoothManager;
    /**
     * Set by connect and cleared by disconnect, so a drop after an explicit disconnect is not
     * retried.
     */
    boolean mNeedRetry;
    /**
     * Reconnect attempts so far; reset by connectDevice, doCallback and disconnect, but not by
     * connect itself.
     */
    int mRetryTime;

    /**
     * True when no characteristic setup is running; initCharacteristic clears it so that a
     * repeated discovery result does not start a second setup.
     */
    private boolean servicesDiscoveredOver = true;
    private final BluetoothGattCallback mGattCallback
            = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                int newState) {
            // Ignores callbacks from a GATT that has since been closed or replaced.
            if (gatt != mBluetoothGatt) {
                return;
            }
            String log = TAG+" onConnectionStateChange status:"+status+",newState:"+newState;
            LogUtil.log(log);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                if (status==0) {
                    // Blocks the callback thread for 100 ms before starting service discovery.
                    SystemClock.sleep(100);
                    boolean result = mBluetoothGatt.discoverServices();
                    LogUtil.log(TAG+" discoverServices--"+result);
                }else {
                    if (!tryReconnect()) {
                        disconnect(getMaster());
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (SceneUtils.hasHeartBreathDevice()) {
                    GlobalInfo.isMonitorDeviceWorking = false;
                }
                // The state is set to DISCONNECTED before the retry; a reconnect through connect
                // sets it back to CONNECTING.
                mConnectionState = newState;
                if (!tryReconnect()) {
                    disconnect(getMaster());
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mBluetoothGatt) {
                return;
            }
            // A failed discovery does nothing here; the pending connect timeout later disconnects
            // the master.
            if(status==BluetoothGatt.GATT_SUCCESS){
                BluetoothGattService writeService = gatt.getService(BLE_WRITE_SERVER_UUID);
                BluetoothGattService notifyService = gatt.getService(BLE_NOTIFY_SERVER_UUID);
                // Fallback type, used only when no master is set.
                short dType = 20000;
                if(getMaster()!=null){
                    dType = getMaster().getDeviceType();
                }
                LogUtil.log(TAG+" onServicesDiscovered writeService:"+(writeService==null)+",notifyService:"+(notifyService==null) +
                ",sdk:"+Build.VERSION.SDK_INT+",dType:"+dType);
                if (writeService != null && notifyService != null) {
                    gcWrite = writeService.getCharacteristic(BLE_WRITE_UUID);
                    gcNotify =
                            notifyService.getCharacteristic(BLE_NOTIFY_CHARACTERISTIC_UUID);

                    LogUtil.log(TAG+" onServicesDiscovered gcWrite:"+(gcWrite==null)+",gcNotify:"+(gcNotify==null));
                    if(gcWrite==null || gcNotify==null){
                        // On API 29 and above, special device types get a second search across
                        // every service before the link is given up; other devices disconnect at
                        // once.
                        if(Build.VERSION.SDK_INT >= 29 && DeviceType.isSpecialBleDevice(dType)){
                            boolean res = findServiceAndCharacteristic(gatt);
                            if(!res){
                                disconnect(getMaster());
                            }else{
                                initCharacteristic();
                            }
                        }else{
                            disconnect(getMaster());
                        }
                    }else {
                        initCharacteristic();
                    }
                } else {
                    // Same fallback as above, for when either expected service is absent.
                    if(Build.VERSION.SDK_INT >= 29 && DeviceType.isSpecialBleDevice(dType)){
                        boolean res = findServiceAndCharacteristic(gatt);
                        if(!res){
                            disconnect(getMaster());
                        }else{
                            initCharacteristic();
                        }
                    }else{
                        disconnect(getMaster());
                    }
                }
            }
        }

        // Scans every characteristic of every service and matches only by characteristic UUID, so
        // the characteristics may sit in any service. A notify match counts only if it carries the
        // 0x2902 descriptor. Later matches overwrite earlier ones, and values already assigned in
        // onServicesDiscovered remain unless overwritten. Returns true only when both fields are
        // set.
        private boolean findServiceAndCharacteristic(BluetoothGatt gatt){
           List<BluetoothGattService> serviceList =  gatt.getServices();
           int serviceCount = serviceList==null?0:serviceList.size();
            LogUtil.log(TAG+" onServicesDiscovered serviceCount:"+serviceCount);
            for(int i=0;i<serviceCount;i++){
                BluetoothGattService service = serviceList.get(i);
                LogUtil.log(TAG+" onServicesDiscovered service:"+service.getUuid());
                List<BluetoothGattCharacteristic> characterList = service.getCharacteristics();
                int characterCount = characterList==null?0:characterList.size();
                for(int j=0;j<characterCount;j++) {
                    BluetoothGattCharacteristic characteristic = characterList.get(j);
                    LogUtil.log(TAG + " onServicesDiscovered Characteristic:" + characteristic.getUuid());
                    if (characteristic.getUuid().equals(BLE_WRITE_UUID)) {
                        LogUtil.log(TAG + " onServicesDiscovered write---------");
                        gcWrite = characteristic;
                    }
                    if(characteristic.getUuid().equals(BLE_NOTIFY_CHARACTERISTIC_UUID)){
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BLE_NOTIFY_DESCRIPTOR_UUID);
                        LogUtil.log(TAG + " onServicesDiscovered descriptor:" + descriptor);
                        if(descriptor!=null){
                            gcNotify = characteristic;
                        }
                    }
                }
            }
            return gcWrite!=null && gcNotify !=null;
        }

        // Runs once per connection attempt: the flag is cleared here and set back in doCallback,
        // or when the link is gone before the delayed task runs. It cancels the connect timeout
        // and marks the state CONNECTED before
        // listeners hear it, so send() is accepted from this point.
        private void initCharacteristic() {
            if (servicesDiscoveredOver) {
                servicesDiscoveredOver = false;
                mHandler.removeCallbacks(connectTimeoutTask);
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                // If the notify characteristic lacks PROPERTY_NOTIFY, no descriptor is written and
                // CONNECTED is reported straight away.
                final int charaRxProp = gcNotify.getProperties();
                // Always true; passed as the enable flag to setCharacteristicNotification.
                boolean b = true;
                if ((charaRxProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // The GATT is captured so the delayed task can tell that a reconnect or close
                    // happened in the 100 ms wait.
                    final BluetoothGatt setupGatt = mBluetoothGatt;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (setupGatt != mBluetoothGatt) {
                                servicesDiscoveredOver = true;
                                return;
                            }
                            // CONNECTED is reported right after writeDescriptor is queued, without
                            // waiting for the descriptor write to complete.
                            setCharacteristicNotification(gcNotify, b);
                            doCallback("notify");
                        }
                    }, 100);

                } else {
                    doCallback("none");
                }
            }
        }

        // Runs only while a GATT is still open. It resets the retry count, records the device for
        // getConnectionState, tells listeners CONNECTED and reopens the setup guard.
        private void doCallback(String tag) {
            if (mBluetoothGatt != null) {
                mRetryTime = 0;
                mBluetoothDevice = mBluetoothGatt.getDevice();
                callbackState(CONNECTION_STATE.CONNECTED);
                servicesDiscoveredOver = true;
                LogUtil.log(TAG+" doCallback----------"+tag);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            if(gatt!=mBluetoothGatt){
                return ;
            }
            // Only values from the notify characteristic are forwarded, and empty or null payloads
            // are dropped.
            if (BLE_NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                int len;
                len = (data == null ? 0 : data.length);
                if (len > 0) {
                    for (IBleCallBack listener : listenersSnapshot()) {
                        if (listener.getMaster() == master) {
                            listener.handleLeData(data);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic
                characteristic,
                int status) {
            // Sets the flag for any characteristic and any status; send only needs to know that a
            // write completed.
            mSendOk = true;
        }
    };

    /**
     * Disconnecting through the master also clears mNeedRetry, so a timeout ends all reconnect
     * attempts.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.log(TAG+" connect timeout----------------");
            disconnect(getMaster());
        }
    };
    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public void setMaster(BleManager master) {
        this.master = master;
    }

    public BleManager getMaster() {
        return master;
    }

    /**
     * Removing before adding keeps each listener in the list once, at the position of its latest
     * registration.
     */
    public synchronized boolean registListener(IBleCallBack listener) {
        if(mListeners.contains(listener)){
            mListeners.remove(listener);
        }
        LogUtil.logE(TAG + "   注册BleHelper监听");
        return mListeners.add(listener);
    }

    public synchronized boolean unRegistListener(IBleCallBack listener) {
        LogUtil.logE(TAG + "   注销BleHelper监听");
        return mListeners.remove(listener);
    }

    private synchronized List<IBleCallBack> listenersSnapshot() {
        return new ArrayList<>(mListeners);
    }

    /**
     * Calls the hidden BluetoothGatt.refresh method through reflection. Returns false when there
     * is no GATT or when the lookup or call throws.
     */
    public boolean refreshDeviceCache()
    {
        if (mBluetoothGatt != null)
        {
            try
            {
                BluetoothGatt localBluetoothGatt = mBluetoothGatt;
                Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
                if (localMethod != null)
                {
                    boolean res = ((Boolean)localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
                    LogUtil.log(TAG+" refreshDeviceCache res:"+res);
                    return res;
                }
            }
            catch (Exception localException)
            {
                LogUtil.log(TAG+" An exception occured while refreshing device");
            }
        }
        return false;
    }

    /**
     * Only the first Context passed to getInstance is kept; later contexts are ignored.
     */
    private BleHelper(Context context) {
        mContext = context;
        mBluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mListeners = new ArrayList<>();
    }


    /**
     * Retries only while all of these hold: fewer than six attempts, retry still enabled, screen
     * on, Bluetooth on. With mRetryTime at 0 to 5 it reconnects and returns true; at 6 it returns
     * false, and the callers then disconnect and report DISCONNECT. Closing the old GATT first
     * makes its late callbacks fail the gatt check.
     */
    boolean tryReconnect(){
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        boolean screenOff = !pm.isScreenOn();
        LogUtil.log(TAG + " tryReconnect mNeedRetry:" + mNeedRetry + ",mRetryTime:" + mRetryTime + ",screenOff:" + screenOff);
        if (mRetryTime < 6 && mNeedRetry && !screenOff && isBluetoothOpen()) {
            closeGatt();
            SystemClock.sleep(100);
            connect(btAddress);
            mRetryTime++;
            return true;
        }
        return false;
    }

    /**
     * Lazy singleton; the check is repeated inside mLock so that two threads cannot both construct
     * it.
     */
    public static BleHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (mLock) {
                if (instance == null) {
                    instance = new BleHelper(context);
                }
            }
        }
        return instance;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isBluetoothOpen() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }


    public boolean isSupportBle() {
        return mContext.getPackageManager()
                .hasSystemFeature(
                        PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void scanBleDevice(BleManager master) {
        scanBleDevice(SCAN_PERIOD, master);
    }

    /**
     * A different master takes over by stopping any scan and disconnecting the old owner, whose
     * listeners get STOP_SCAN and DISCONNECT. If a scan for the same master is already running,
     * the call does nothing, and the original timer keeps running. With Bluetooth off, nothing
     * starts and no state is reported.
     */
    public synchronized void scanBleDevice(int scanTime, BleManager master) {
        LogUtil.log(TAG + " scanBleDevice scanning:" + mScanning + ",eqsMaster:" + (master == getMaster())
                + ",m1:" + master + ",m2:" + getMaster());
        LogUtil.logTemp(TAG + "   开始扫描设备");
        if (master != getMaster() && getMaster() != null) {
            if (mScanning) {
                stopScan();
            }
            disconnect(getMaster());
        }

        if (!mScanning) {
            if (isBluetoothOpen()) {
                mScanning = true;
                setMaster(master);
                callbackState(CONNECTION_STATE.SCANNING);
                // The scan ends on its own after scanTime ms, for example 5000 ms with the
                // default.
                mHandler.postDelayed(stopScanTask, scanTime);
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * STOP_SCAN is reported only when a scan was marked running, so repeated calls are harmless.
     */
    public void stopScan() {
        if (mScanning) {
            LogUtil.logTemp(TAG + "   停止扫描设备");
            mScanning = false;
            mHandler.removeCallbacks(stopScanTask);
            if (mBluetoothAdapter != null && mLeScanCallback != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            callbackState(CONNECTION_STATE.STOP_SCAN);
        }
    }

    public String getBtAddress() {
        return btAddress;
    }

    /**
     * Trusts CONNECTED only when the system BluetoothManager also reports the recorded device as
     * GATT-connected; otherwise it reports DISCONNECTED, without changing the stored state.
     */
    public int getConnectionState() {
        if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            if (mBluetoothDevice == null ||
                    mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT) !=
                            BluetoothProfile.STATE_CONNECTED) {
                return BluetoothProfile.STATE_DISCONNECTED;
            }
        }

        return mConnectionState;
    }

    /**
     * Takes ownership without disconnecting a previous master, and resets the retry count, which
     * reconnects through connect do not do.
     */
    public boolean connectDevice(String address, BleManager master) {
        setMaster(master);
        LogUtil.log(TAG+" connectDevice addr1:"+address+",cacheAddr:"+btAddress+",connS:"+mConnectionState
        +",manager:"+master);
        if(master instanceof INoxManager){
            DeviceService.setConnectSleepDotEnable(false);
        }
        mRetryTime = 0;
        return connect(address);
    }

    private boolean connect(String address) {
        LogUtil.log(TAG+" connect address:"+address);
        // A null adapter or a malformed address fails before any state changes.
        if ((mBluetoothAdapter == null) || !BluetoothAdapter.checkBluetoothAddress(
                address)) {
            return false;
        }
        mNeedRetry = true;
        btAddress = address;
        // Stops the scan at the radio level but leaves mScanning set, so stopScanTask later still
        // sends STOP_SCAN.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device != null) {
            mConnectionState = BluetoothProfile.STATE_CONNECTING;
            mHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
            // autoConnect is false, so a single direct connection attempt is made; the connect
            // timeout covers the case of no callback.
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
            callbackState(CONNECTION_STATE.CONNECTING);
            return true;
        }
        return false;
    }

    public synchronized void disconnect(BleManager manager){
        disconnect(manager,true);
    }

    /**
     * Only the current master can disconnect; calls from others are logged and ignored. Passing
     * false for needCallback tears the link down without telling listeners.
     */
    public synchronized void disconnect(BleManager manager,boolean needCallback) {
        String log = TAG+"  断开连接 master:"+getMaster()+",manager:"+manager+",needCallback:"+needCallback+",mBluetoothAdapter:"+(mBluetoothAdapter==null)+",mBluetoothGatt:"+mBluetoothGatt
                +",caller:"+LogUtil.getCaller();
        LogUtil.log(log);
        if (getMaster() == manager) {
            mNeedRetry = false;
            mRetryTime = 0;
            mHandler.removeCallbacks(connectTimeoutTask);
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            closeGatt();
            if(needCallback) {
                callbackState(CONNECTION_STATE.DISCONNECT);
            }
        }
    }

    /**
     * Closes and then disconnects the GATT, ignoring exceptions, and clears the field so later
     * callbacks from this handle are ignored.
     */
    private void closeGatt() {
        if (mBluetoothGatt != null) {
            try{
                mBluetoothGatt.close();
                mBluetoothGatt.disconnect();
            }catch (Exception e){
                e.printStackTrace();
            }
            mBluetoothGatt = null;
        }
    }

    /**
     * Enables notification delivery locally, then writes ENABLE_NOTIFICATION_VALUE to the 0x2902
     * descriptor so the remote device starts sending.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic
            characteristic,
            boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                BLE_NOTIFY_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Rejects callers that are not the master and links that are not fully set up. The result is
     * that of the last writeCharacteristic call, not the write-callback flag.
     */
    public boolean send(byte[] send_buf, BleManager manager, final int sendDuration) {
        if (getMaster() != manager || mConnectionState != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        boolean success = false;
        if (mBluetoothGatt != null && gcWrite != null) {
            gcWrite.setValue(send_buf);
            // Example: with sendDuration 20 and no write callback, the loop makes 10 attempts and
            // blocks the caller for about 200 ms.
            int nRetry = 10;
            mSendOk = false;

            // Retry the write until the write callback confirms it or the retries run out
            while ((nRetry-- > 0) && mBluetoothGatt != null && gcWrite != null
                    && !mSendOk && mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                success = mBluetoothGatt.writeCharacteristic(gcWrite);
                SystemClock.sleep(sendDuration);
            }
        }
        return success;
    }

    /**
     * Disables the adapter, then checks every 2500 ms; once the adapter is off it enables it
     * again, and while it is still on it keeps checking.
     */
    public void restartBle()
    {   if (mBluetoothAdapter != null) {
            LogUtil.logTemp(TAG + "重启蓝牙：");
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.enable();
                        } else { // 防止蓝牙被其他地方启动了
                            mHandler.postDelayed(this, 2500);
                        }
                    }
                }, 2500);
            }
        }
    }
    /**
     * Uses the default adapter, not the mBluetoothAdapter field, and calls the hidden methods
     * BluetoothAdapter.getConnectionState and BluetoothDevice.isConnected through reflection.
     * Returns true when the adapter reports STATE_CONNECTED and a bonded device reports being
     * connected; any reflection failure returns false.
     */
    public boolean isConnectSystemBluetooth(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Class<BluetoothAdapter> bluetoothAdapterClass = BluetoothAdapter.class;//得到BluetoothAdapter的Class对象
        try {//得到连接状态的方法
            Method method = bluetoothAdapterClass.getDeclaredMethod("getConnectionState", (Class[]) null);
            //打开权限
            method.setAccessible(true);
            int state = (int) method.invoke(mBluetoothAdapter, (Object[]) null);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                LogUtil.e(TAG,"蓝牙设备数量:" +devices.size());
                for (BluetoothDevice device : devices) {
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                    isConnectedMethod.setAccessible(true);
                    boolean isConnected = (boolean) isConnectedMethod.invoke(device, (Object[]) null);
                    if (isConnected) {
                        LogUtil.e(TAG, "当前连接的系统蓝牙名:"+device.getName());
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "====获取系统是否连接蓝牙设备异常====");
            e.printStackTrace();
        }
        return false;
    }
}
