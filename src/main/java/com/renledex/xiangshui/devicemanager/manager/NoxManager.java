package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.ClockDormancyBean;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.SceneConfig;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.ble.nox2.RecoveryMode;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.ble.reston.RestonPacket;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.SocketFrame;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLightingSceneConfig;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxMusicDownloadState;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmOut;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ByteUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.TimeUtill;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lazily created singleton. The transport pieces it calls (postServer, requestServer,
 * checkSocketIsNotLive, checkConnectState, dataCallback, sTheadExecutor, device, sender) come from
 * the SocketManager base. This class owns the message bodies, their decoding and the Nox-specific
 * state kept in the fields below.
 */
public class NoxManager extends SocketManager implements INoxManager {
    /**
     * The one shared instance. getInstance creates it on first use and release sets it back to
     * null, so the next getInstance builds a new manager.
     */
    private static NoxManager sManager;

    /**
     * Device whose sleep data is collected through this connection, set only by setMonitorDevice.
     * Collection, power and raw-data commands log and send nothing while it is null. realDataView
     * and the stop-view calls use the Nox's own id and type when isDeviceNull reports it empty.
     */
    protected Device monitorDevice;
    /**
     * 是否用户自己下载历史报告
     */
    public boolean isUserDownloadHistory;
    /**
     * 历史报告下载开始时间
     */
    private int mDownHistoryStartTime;
    /**
     * 历史报告下载结束时间
     */
    private int mDownHistoryEndTime;
    /**
     * 历史报告下载的Handler
     */
    private Handler mDownHistoryHandler;

    /**
     * True while a history download waits for a final status. downHistory sets it, and
     * realDownHistory clears it on ERROR, NO_DATA or FINISH. mSynHistoryTimeoutRunnable acts only
     * while it is still true, so a status that arrives in time turns the 30-second timeout into a
     * no-op.
     */
    private boolean mIsHistoryDownLoadTimeout = true;
    /**
     * 工作模式
     */
    private NoxWorkMode mWorkMode;
    /**
     * 睡眠辅助配置
     */
    private SleepSceneConfig mSleepSceneConfig;

    /**
     * Online flag for the type-2 device, written only through setOnlineSatus and setNoxOnline from
     * replies, acks and pushes. Starts false until the first report.
     */
    private boolean noxOnline = false;
    /**
     * Online flag shared by the sleep dot, Reston and pillow types. setOnlineSatus routes all
     * three to this one flag, so a report for any of them overwrites the others.
     */
    private boolean bleOnline = false;
    /**
     * Last history upload status pushed by the server under sub-command 80. Every scene control
     * resets it to STATUS_IDLE, the timeout forces it to STATUS_FINISH, and downHistory without an
     * explicit status reads it.
     */
    private HistoryUpdateStatus mHistoryUploadStatus = HistoryUpdateStatus.STATUS_IDLE;

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private NoxManager(Context context) {
        super(context);
    }

    /**
     * Synchronized so two threads calling at once cannot build two managers. The context is used
     * only on the call that creates the instance; contexts passed later are ignored until release
     * clears the singleton.
     */
    public synchronized static NoxManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new NoxManager(context);
        }
        return sManager;
    }

    /**
     * Runs the base teardown first, then drops the singleton so a later getInstance starts over
     * with fresh flags, cached work mode and history state.
     */
    @Override
    public void release() {
        LogUtil.log(TAG + " release-----------------");
        super.release();
        sManager = null;
    }

    /**
     * Stores the flag and, when a current device exists and SceneUtils.hasDevice(100, ...) accepts
     * its type, mirrors it into GlobalInfo as 1 or 0. Otherwise only the local field changes.
     */
    private void setNoxOnline(boolean noxOnline) {
        this.noxOnline = noxOnline;
        if (device != null) {
            if (SceneUtils.hasDevice(100, device.deviceType)) {
                GlobalInfo.setsSleepHelperDeviceLineState(noxOnline ? 1 : 0);
            }
        }
    }

    public boolean isNoxOnline() {
        return noxOnline;
    }

    /**
     * Public because callers outside the socket parsing may also report BLE link state;
     * setOnlineSatus uses it for the sleep dot, Reston and pillow types.
     */
    public void setBleOnline(boolean bleOnline) {
        this.bleOnline = bleOnline;
    }

    public boolean isBleOnline() {
        return bleOnline;
    }

    /**
     * Operation 0 sends message 57 with a zero byte followed by exitFlag; any other operation
     * sends message 56 with only the zero byte. The synchronous postServer runs on sTheadExecutor
     * so the caller returns at once, and its result is retyped to 7000 before dispatch.
     */
    @Override
    public void preview(final byte operation,final byte exitFlag,byte rebootFlag) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData data;
                ByteBuffer buffer = ByteBuffer.allocate(1024);
                short type;
                if (operation == 0) {
                    type = 57;
                    buffer.putShort(type);
                    buffer.put((byte) 0);
                    buffer.put(exitFlag);
                } else {
                    type = 56;
                    buffer.putShort(type);
                    buffer.put((byte) 0);
                }
                data = postServer(toArray(buffer),type);
               toArray(buffer);
                data.setType(7000);
                dataCallback(data);
            }
        });
    }


    /**
     * Fills the CallbackData passed in from a reply frame. Frame status 0 becomes status 0 and
     * anything else becomes 3, then the content is decoded by message type. Offsets below count
     * from the start of the message content.
     */
    @Override
    protected void parseRespone(CallbackData data,SocketFrame frame) {
        ByteBuffer buffer = ByteBuffer.wrap(frame.getMsgContent());
        short msgStatus = frame.getMsgStatus();
        if (msgStatus == 0) {// 0表示操作成功
            data.setStatus(0);
        } else {
            data.setStatus(3);
        }
        int type = frame.getMsgType();
        switch (type) {
            // Login replies. The gallery value goes into the static SocketFrame.ChannelID, which
            // login() had reset to 0. On success, if a BLE monitor device is bound, its online
            // status is queried synchronously so the flags are filled right after login.
            case 512:
            case 517:
                SocketFrame.ChannelID = frame.getGallery();
                data.setResult(msgStatus);
                if (data.isSuccess()) {
                    if (SceneUtils.hasBleMonitorDevice()) {
                        String deviceId = SceneUtils.getMonitorDeviceId(100);
                        short deviceType = SceneUtils.getMonitorDeviceType(100);
                        CallbackData cd = queryDeviceOnlineStatus(deviceId, deviceType);
                        LogUtil.log(TAG + " login query online:" + cd);
                    }
                }
                break;

            case 1027: {
                /**
                 * 电量查询
                 */
                buffer.position(2);
                // Layout read here: 2 bytes skipped, 14 id bytes at offsets 2..15, one byte
                // skipped at 16, and the power byte at 17, which becomes the result. The content
                // must therefore hold at least 18 bytes.
                byte[] idBytes = new byte[14];
                buffer.get(idBytes, 0, idBytes.length);
                new String(idBytes);
                buffer.position(16);
                buffer.get();
                byte power = buffer.get();
                data.setResult(power);

                break;
            }
            case 1026: {
                /**
                 * 采集状态
                 */
                buffer.position(2);
                // Collect-status layout: 14 id bytes at 2..15, a device type short at 16..17 that
                // is skipped, and the status byte at 18, stored as an int result.
                byte[] deviceIdBytes = new byte[14];
                buffer.get(deviceIdBytes);
                buffer.getShort();
                byte collectStatus = buffer.get();
                data.setResult((int) collectStatus);

                break;
            }
            case 1025: {
                /**
                 * 设备在线状态查询，长度为17时只带电量
                 */
                buffer.position(2);
                // A 17-byte body carries only the prefix, the 14-byte id and a power byte at 16.
                // The result is then that power byte, the online flags stay unchanged, and the
                // switch is left early.
                if (buffer.limit() == 17) {
                    byte[] idBytes = new byte[14];
                    buffer.get(idBytes, 0, idBytes.length);
                    new String(idBytes);
                    buffer.position(16);
                    byte power = buffer.get();
                    data.setResult(power);
                    break;
                }
                // Full online-status layout: id at 2..15, device type short at 16..17, state byte
                // at 18. Both are put on the callback, and setOnlineSatus updates noxOnline or
                // bleOnline; for example type 2 with state 1 sets noxOnline to true.
                byte[] idBytes = new byte[14];
                buffer.get(idBytes, 0, idBytes.length);
                new String(idBytes);
                buffer.position(16);
                short deviceType = buffer.getShort();
                buffer.position(18);
                byte deviceState = buffer.get();
                data.setDeviceType(deviceType);
                data.setResult(deviceState);
                LogUtil.log(TAG + " parse parseRespone dType:" + deviceType + ",online:" + deviceState);
                setOnlineSatus(deviceType, deviceState);

                break;
            }
            // Any reply type not listed here only reports the frame status as its result.
            default:
                data.setResult((int) msgStatus);
                break;
            // The body is passed on undecoded, so listeners for this type get the raw content
            // bytes.
            case 1028:
                data.setResult(frame.getMsgContent());

                break;
            // Work-mode reply, decoded from offset 2 with deviceType preset to 2. The callback is
            // retyped to 10008. checkSleepAidStop compares the new mode with the cached one before
            // replacing it, and any work-mode reply marks the Nox online.
            case 1044:

                NoxWorkMode workMode = new NoxWorkMode();
                LogUtil.logByteBuffer(buffer);
                buffer.position(2);
                workMode.deviceType = 2;
                workMode.parseWorkmode(buffer);
                data.setType(10008);
                data.setResult(workMode);
                checkSleepAidStop(workMode);
                setOnlineSatus((short) 2, 1);

                break;

        }
    }

    /**
     * Same 0/3 status mapping as parseRespone. For message 256 the sub-command is not read from
     * the frame but taken from the notify type already set on data, and the content buffer starts
     * at offset 0.
     */
    @Override
    protected void parseAck(CallbackData data,SocketFrame frame) {
        short msgType = frame.getMsgType();
        ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getMsgContent());

        short status = frame.getMsgStatus();

        if (status == 0) {// 0表示操作成功
            data.setStatus(0);
        } else {
            data.setStatus(3);
        }
        switch (msgType) {
            case 256: {

                int subCmd = data.getNotifyType();
                switch (subCmd) {
                    // Music download progress: 14 id bytes, a device type short, a state byte and
                    // a progress byte, read in that order into a NoxMusicDownloadState. The
                    // callback is retyped to 9004.
                    case 69: {
                        byte[] deviceIdArr = new byte[14];
                        byteBuffer.get(deviceIdArr);
                        String deviceId = new String(deviceIdArr);

                        short deviceType = byteBuffer.getShort();
                        byte state = byteBuffer.get();
                        byte proc = byteBuffer.get();
                        NoxMusicDownloadState musicDownloadState = new NoxMusicDownloadState();
                        musicDownloadState.deviceId = deviceId;
                        musicDownloadState.deviceType = deviceType;
                        musicDownloadState.state = state;
                        musicDownloadState.progress = proc;
                        data.setType(9004);
                        data.setResult(musicDownloadState);
                        break;
                    }
                    // 81 is the sub-command that sceneControlSync sends. A successful ack while a
                    // heart-breath device is bound marks that monitor type online through
                    // setOnlineSatus. The result is left as it was.
                    case 81: {
                        if (data.isSuccess()) {
                            if (SceneUtils.hasHeartBreathDevice()) {
                                setOnlineSatus(SceneUtils.getMonitorDeviceType(100), 1);
                            }
                        }
                        break;
                    }
                    default: {
                        data.setResult(status);
                        break;
                    }
                }
                break;
            }
            default: {
                data.setResult(status);
                break;
            }
        }
    }

    /**
     * 上传数据
     */
    @Override
    public void parsePost(SocketFrame bean) {
        // Handles frames pushed by the server. A new CallbackData starts with status 0, the
        // message type as its type and notify type 1. The 256 sub-commands dispatch and return on
        // their own; every other branch falls through to the single dataCallback at the end.
        short msgType = bean.getMsgType();
        ByteBuffer buffer = ByteBuffer.wrap(bean.getMsgContent());
        CallbackData data = new CallbackData();
        data.setSender(sender);
        data.setStatus(0);
        data.setType(msgType);
        data.setNotifyType(1);
        switch (msgType) {

            case 256: {
                // For 256 pushes the first short of the body is the sub-command, and it replaces
                // the default notify type so listeners can tell the pushes apart.
                short subCmd = buffer.getShort();
                data.setNotifyType(subCmd);
                switch (subCmd) {
                    case 33:
                        /**
                         * 升级广播
                         */
                        LogUtil.logE("NoxFrame.POST_DEVICE_UPDATE_NOTICE--升级信息收到了:");
                        // Upgrade pushes are passed on as the whole SocketFrame for the listener
                        // to decode.
                        data.setResult(bean);
                        dataCallback(data);
                        return;
                    case 34:
                        /**
                         * 睡眠辅助报告上传通知
                         */

                        int sleepdata = buffer.getInt();
                        // The int that follows the sub-command becomes the result as is.
                        data.setResult(sleepdata);
                        dataCallback(data);
                        return;
                    case 80:
                        /**
                         * 历史数据上传状态通知
                         */
                        byte status = buffer.get();
                        LogUtil.logTemp(TAG + "   历史数据上传状态：" + status + "   是否用户自己下载数据：" + isUserDownloadHistory);
                        // Unknown byte values map to STATUS_IDLE in value2Status.
                        mHistoryUploadStatus = HistoryUpdateStatus.value2Status(status);
                        LogUtil.log(TAG + " HistoryUpdateStatus state:" + status + ",mHistoryUploadStatus:" + mHistoryUploadStatus + ",isUserDownloadHistory:" + isUserDownloadHistory);
                        // Status pushes drive realDownHistory only while a user-started download
                        // is pending or the monitor is a phone type. Otherwise the status is just
                        // stored for the next downHistory, but listeners get the callback either
                        // way.
                        if (isUserDownloadHistory || (monitorDevice != null && DeviceType.isPhone(monitorDevice.deviceType))) {
                            realDownHistory(mHistoryUploadStatus);
                        }
                        data.setResult(status);
                        dataCallback(data);
                        return;
                    default:
                        // Other sub-commands reach listeners as the raw frame.
                        data.setResult(bean);
                        dataCallback(data);
                        return;
                }
            }
            // Unlike the reply form in parseRespone, this push body has no 2-byte prefix: id at
            // 0..13, device type at 14..15 and state at 16, so the same online-flag update is read
            // from offsets two bytes lower.
            case 1025: {
                /**
                 * 设备在线状态主动上报
                 */
                byte[] idBytes = new byte[14];
                buffer.get(idBytes, 0, idBytes.length);
                new String(idBytes);
                buffer.position(14);
                short deviceType = buffer.getShort();
                buffer.position(16);
                byte deviceState = buffer.get();
                LogUtil.log(TAG + " parse parsePost dType:" + deviceType + ",online:" + deviceState);
                data.setDeviceType(deviceType);
                data.setResult(deviceState);
                setOnlineSatus(deviceType, deviceState);

                break;
            }
            case 1026: {
                // Push form of the collect status with no prefix: 14 id bytes, a skipped type
                // short, then the status byte at offset 16.
                byte[] deviceIdBytes = new byte[14];
                buffer.get(deviceIdBytes);
                buffer.getShort();
                byte collectStatus = buffer.get();
                data.setResult((int) collectStatus);

                break;
            }
            case 1044: {

                // Push form of the work mode, decoded from offset 0 rather than 2 but otherwise
                // handled like the reply: retyped to 10008, checked for a sleep-aid stop and
                // marking the Nox online.
                NoxWorkMode workMode = new NoxWorkMode();
                LogUtil.logByteBuffer(buffer);
                workMode.deviceType = 2;
                workMode.parseWorkmode(buffer);
                data.setType(10008);
                data.setResult(workMode);
                checkSleepAidStop(workMode);
                setOnlineSatus((short) 2, 1);
                break;
            }

            // ----nox Real data START-----
            case 1280: {
                // Real-time batch: device type at 14..15, count byte at 16, then count
                // RealTimeBean records read one after another by byte2RealTimeBean. Receiving data
                // marks both the Nox and the reporting device online.
                buffer.position(14);
                short deviceType = buffer.getShort();
                setOnlineSatus((short) 2, 1);
                setOnlineSatus(deviceType, 1);
                byte num = buffer.get();
                List<RealTimeBean> result = new ArrayList<>();
                for (int i = 0; i < num; i++) {
                    RealTimeBean realTimeBean = RealTimeBean.byte2RealTimeBean(buffer);
                    // Records from the type-2 device itself, or whose state field is 2, get status
                    // -1. The state field is then overwritten with the reporting device type, so
                    // listeners read the device type from getDeviceState.
                    if (deviceType == 2 || realTimeBean.getDeviceState() == 2) {
                        realTimeBean.setStatus((byte) -1);
                    }
                    realTimeBean.setDeviceState(deviceType);
                    result.add(realTimeBean);
                }
                data.setType(7);
                data.setResult(result);
                break;
            }
            case 1286:
                // Raw real-time report parsed by parseBufferNox1 and retyped to 29. It marks the
                // Nox and the bound monitor type online.
                setOnlineSatus((short) 2, 1);
                setOnlineSatus(SceneUtils.getMonitorDeviceType(100), 1);
                data.setType(29);
                RestonPacket.MsgRealRawUpReport report = new RestonPacket.MsgRealRawUpReport();
                report.parseBufferNox1(buffer);
                data.setResult(report);

                break;
            // ----nox Real data END-----
            default:
                data.setResult(bean);
                break;
        }
        dataCallback(data);
    }

    /**
     * 检测助眠结束
     * @param mode
     */
    private void checkSleepAidStop(NoxWorkMode mode) {
        // Fires the sleep-aid-finished path only on a 1 to 0 change of sleepAidStatus between the
        // cached and the new work mode. The first mode after startup, while mWorkMode is null,
        // never fires. A null mode is ignored and the cache stays as it was.
        if (mode != null) {
            if (mWorkMode != null && mWorkMode.sleepAidStatus == 1
                    && mode.sleepAidStatus == 0) {
                LogUtil.logTemp(TAG + "  " + "检测到工作模式中助眠标志从1到0，发送助眠结束回调");
                /**
                 * 音乐停止
                 */
                AppManager.getInstance(mContext).musicStop(null, false);
                // On the change, music is stopped through AppManager without a callback, then an
                // 8002 callback with result true is sent just as a successful sleepAidStop would
                // send.
                CallbackData sleepaidCallback = new CallbackData();
                sleepaidCallback.setType(8002);
                sleepaidCallback.setStatus(0);
                sleepaidCallback.setSender(sender);
                sleepaidCallback.setResult(true);
                dataCallback(sleepaidCallback);
            }
            // The cache is replaced for every non-null mode, so the next comparison is against the
            // latest report.
            mWorkMode = mode;
        }
    }

    private void setOnlineSatus(short deviceType, int online) {
        // Only an online value of exactly 1 counts as online; for example state 2 sets the flag to
        // false. Device types other than 2, sleep dot, Reston and pillow leave both flags
        // unchanged.
        if (deviceType == 2) {
            setNoxOnline(online == 1);
        } else if (DeviceType.isSleepDot(deviceType) || DeviceType.isReston(deviceType)
                || DeviceType.isPillow(deviceType)) {
            setBleOnline(online == 1);
        }
    }

    @Override
    public boolean login() {
        // The shared channel id is reset before the base login; the 512/517 reply branch of
        // parseRespone stores the server's channel id again.
        SocketFrame.ChannelID = 0;
        boolean res = super.login();
        if (res) {
            /*socket同步睡眠辅助配置*/
            int sleepHelpType = SceneUtils.getSleepHelpDeviceType(100);
            // Pushes the stored sleep-assist scene config synchronously, but only when this
            // connection's device type is the one set up for sleep help.
            if (sleepHelpType == getDeviceType()) {
                configDeviceAfterBindSync();
            }
            StatisticsLog.statisticsOperationAction(7,
                    StatisticsLog.getUserId(),
                    -1, StatisticsLog.getCurrentPlayTime(),
                    4, getDevice().deviceType, mContext.getString(R.string.login_device_success));
            // Asks for the work mode right after login so mWorkMode, and with it
            // sleepAidIsRunningSync, is filled early.
            workModeGet();
        } else {
            StatisticsLog.statisticsOperationAction(7,
                    StatisticsLog.getUserId(),
                    -1, StatisticsLog.getCurrentPlayTime(),
                    4, getDevice().deviceType, mContext.getString(R.string.login_device_fail));
        }
        return res;
    }

    /**
     * Builds an auto-start request from monitorDevice; with no monitor, or a type outside the two
     * branches, nothing is sent and no callback follows.
     */
    @Override
    public void setAutoStartAsy(AutoStartClock autoStart) {
        if (monitorDevice != null) {
            if (monitorDevice.deviceType == 9 || monitorDevice.deviceType == 1 || monitorDevice.deviceType == 3) {
                if (!checkSocketIsNotLive(802)) {
                    byte[] device = ByteUtils.str2Byte(monitorDevice.deviceId);
                    if (device != null) {
                        // With a 14-byte id the 20 bytes fill exactly: id 0..13, type 14..15, then
                        // flag, hour, minute and weekday, sent as request 802.
                        byte[] data = new byte[20];
                        int index = 0;
                        System.arraycopy(device, 0, data, index, device.length);
                        index += device.length;
                        System.arraycopy(ByteUtils.short2byte(monitorDevice.deviceType), 0, data, index, 2);
                        index += 2;
                        data[index++] = autoStart.flag;// 标志

                        data[index++] = (byte) autoStart.startHour;// 开始的小时

                        data[index++] = (byte) autoStart.startMinute;// 开始的分钟

                        data[index++] = (byte) autoStart.weekday;// 星期

                        requestServerAync(data, (short) 802);
                    }
                }
            } else if (DeviceType.isSleepDot(monitorDevice.deviceType)) {
                if (!checkSocketIsNotLive(770)) {
                    byte[] device = ByteUtils.str2Byte(monitorDevice.deviceId);
                    if (device != null) {
                        // Sleep-dot layout of 19 bytes: id 0..13, hour 14, minute 15, sleep time
                        // short 16..17, weekday 18, sent as request 770 tagged with the monitor
                        // type.
                        byte[] data = new byte[19];
                        int index = 0;
                        System.arraycopy(device, 0, data, index, device.length);
                        index += device.length;
                        data[index++] = (byte) autoStart.startHour;// 开始的小时

                        data[index++] = (byte) autoStart.startMinute;// 开始的分钟

                        byte[] sleepTimes = ByteUtils.short2byte(autoStart.getSleepTime());
                        System.arraycopy(sleepTimes, 0, data, index, 2);
                        index += 2;
                        data[index++] = (byte) autoStart.weekday;// 星期

                        requestServerAync(data, (short) 770, monitorDevice.deviceType);
                    }
                }
            }

        }
    }


    /**
     * Reads the config cached by sceneSleepConfigSet; false until one has been set.
     */
    @Override
    public boolean sleepAidIsSmartStop() {
        boolean res = false;
        if (mSleepSceneConfig != null) {
            res = mSleepSceneConfig.sleepAidSmartFlag == 1;
        }
        return res;
    }

    /**
     * Same wire command as sleepAidStart: control 0 with callback 8001.
     */
    @Override
    public void sleepAidControl(byte lightControl, byte musicContrl) {
        sleepAidControl((byte) 0x00, lightControl, musicContrl, 8001);
    }

    /**
     * The liveness check and the send run inside the task, so a dead socket is noticed on the
     * worker thread. The reply is decoded in the 1026 branch of parseRespone into the status byte
     * and then dispatched as 10002.
     */
    @Override
    public void collectStatusGet() {
        if (isDeviceNull(monitorDevice)) {
            LogUtil.logE(TAG + "NOX里面监测设备是空的，collectStatusGet");
        } else {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!checkSocketIsNotLive(10002)) {
                        // Type 10 sends a 14-byte body through the overload that carries device
                        // type 10. Other types send 16 bytes with the type short at 14. In both
                        // cases only the first 13 id bytes are copied.
                        if (monitorDevice.deviceType == 10) {
                            byte[] data = new byte[14];
                            byte[] deviceId = ByteUtils.str2Byte(monitorDevice.deviceId);
                            if (deviceId != null) {
                                System.arraycopy(deviceId, 0, data, 0,
                                        13);
                                CallbackData cbData = requestServer(data,
                                        (short) 1026, (short) 10);
                                cbData.setType(10002);
                                dataCallback(cbData);
                            }
                        } else {
                            byte[] data = new byte[16];
                            byte[] deviceId = ByteUtils.str2Byte(monitorDevice.deviceId);
                            if (deviceId != null) {
                                System.arraycopy(deviceId, 0, data, 0,
                                        13);
                                System.arraycopy(ByteUtils.short2byte(monitorDevice.deviceType), 0,
                                        data, 14, 2);
                                CallbackData cbData = requestServer(data,
                                        (short) 1026);
                                cbData.setType(10002);
                                dataCallback(cbData);
                            }
                        }
                    }
                }
            });
        }

    }

    @Override
    public void collectStart() {
        if (isDeviceNull(monitorDevice)) {
            LogUtil.logE(TAG + "NOX里面监测设备是空的，collectStart");
        } else {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!checkSocketIsNotLive(10003)) {
                        // 26-byte body: sub-command 9 at 0..1, id from 2, device type at 16..17,
                        // user id at 18..21 and the current time from TimeUtill at 22..25, posted
                        // as message 9 and dispatched as 10003.
                        byte[] data = new byte[26];
                        byte[] deviceId = ByteUtils.str2Byte(monitorDevice.deviceId);
                        if (deviceId != null) {
                            System.arraycopy(ByteUtils.short2byte((short) 9), 0, data, 0, 2);
                            System.arraycopy(deviceId, 0, data, 2, deviceId.length);
                            System.arraycopy(ByteUtils.short2byte(monitorDevice.deviceType),
                                    0, data, 16, 2);
                            System.arraycopy(ByteUtils.int2byte(GlobalInfo.user.getUserId()), 0, data, 18, 4);
                            System.arraycopy(ByteUtils.int2byte(TimeUtill.getCurrentTimeInt()), 0, data, 22, 4);
                            CallbackData cbData = postServer(data,
                                    (short) 9);
                            cbData.setType(10003);
                            dataCallback(cbData);
                        }
                    }
                }
            });
        }
    }

    /**
     * 开始收集数据，不用回调
     */
    @Override
    public boolean collectStartSyn() {
        // Same body as collectStart but sent on the caller's thread, with no callback. Returns
        // true only on a successful reply; a null monitor, a dead socket or an id that str2Byte
        // cannot convert gives false.
        boolean res = false;
        if (isDeviceNull(monitorDevice)) {
            LogUtil.logE(TAG + "NOX里面监测设备是空的，collectStart");
        } else if (!checkSocketIsNotLive(10003)) {
            byte[] data = new byte[26];
            byte[] deviceId = ByteUtils.str2Byte(monitorDevice.deviceId);
            if (deviceId != null) {
                System.arraycopy(ByteUtils.short2byte((short) 9), 0, data, 0, 2);
                System.arraycopy(deviceId, 0, data, 2, deviceId.length);
                System.arraycopy(ByteUtils.short2byte(monitorDevice.deviceType),
                        0, data, 16, 2);
                System.arraycopy(ByteUtils.int2byte(GlobalInfo.user.getUserId()), 0, data, 18, 4);
                System.arraycopy(ByteUtils.int2byte(TimeUtill.getCurrentTimeInt()), 0, data, 22, 4);
                CallbackData cbData = postServer(data,
                        (short) 9);
                cbData.setType(10003);
                res = cbData.isSuccess();
            }
        }
        return res;
    }

    @Override
    public void collectStop() {

        if (isDeviceNull(monitorDevice)) {
            LogUtil.logE(TAG + "NOX里面监测设备是空的，collectStop");
        } else {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!checkSocketIsNotLive(10004)) {
                        // Type 10 also needs the 256/10 liveness check. Its 24-byte body has no
                        // type field: sub-command 3, id from 2, user id at 16, time at 20, posted
                        // as message 10 tagged with type 10.
                        if (monitorDevice.deviceType == 10) {
                            if (!checkSocketIsNotLive(256, 10)) {
                                byte[] device = ByteUtils.str2Byte(monitorDevice.deviceId);
                                if (device != null) {
                                    byte[] data = new byte[24];
                                    System.arraycopy(ByteUtils.short2byte((short) 3), 0, data, 0, 2);
                                    System.arraycopy(device, 0, data, 2, device.length);
                                    System.arraycopy(ByteUtils.int2byte(GlobalInfo.user.getUserId()), 0, data, 16, 4);
                                    System.arraycopy(ByteUtils.int2byte(TimeUtill.getCurrentTimeInt()), 0, data, 20, 4);
                                    CallbackData cbData = postServer(data, (short) 10, (short) 10);
                                    cbData.setType(10004);
                                    dataCallback(cbData);
                                }
                            }
                        } else {
                            // Other monitor types mirror collectStart's 26-byte layout with
                            // sub-command 10 in place of 9.
                            byte[] data = new byte[26];
                            byte[] deviceId = ByteUtils.str2Byte(monitorDevice.deviceId);
                            if (deviceId != null) {
                                System.arraycopy(ByteUtils.short2byte((short) 10), 0, data, 0, 2);
                                System.arraycopy(deviceId, 0, data, 2, deviceId.length);
                                System.arraycopy(ByteUtils.short2byte(monitorDevice.deviceType),
                                        0, data, 16, 2);
                                System.arraycopy(ByteUtils.int2byte(GlobalInfo.user.getUserId()), 0, data, 18, 4);
                                System.arraycopy(ByteUtils.int2byte(TimeUtill.getCurrentTimeInt()), 0, data, 22, 4);
                                CallbackData cbData = postServer(data, (short) 10);
                                cbData.setType(10004);
                                dataCallback(cbData);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 停止收集数据，不用回调
     */
    @Override
    public boolean collectStopSyn() {
        // Synchronous twin of collectStop with the same two layouts. Returns whether the reply
        // succeeded and dispatches nothing.
        boolean res = false;
        if (isDeviceNull(monitorDevice)) {
            LogUtil.logE(TAG + "NOX里面监测设备是空的，collectStop");
        } else if (!checkSocketIsNotLive(10004)) {
            if (monitorDevice.deviceType == 10) {
                if (!checkSocketIsNotLive(256, 10)) {
                    byte[] device = ByteUtils.str2Byte(monitorDevice.deviceId);
                    if (device != null) {
                        byte[] data = new byte[24];
                        System.arraycopy(ByteUtils.short2byte((short) 3), 0, data, 0, 2);
                        System.arraycopy(device, 0, data, 2, device.length);
                        System.arraycopy(ByteUtils.int2byte(GlobalInfo.user.getUserId()), 0, data, 16, 4);
                        System.arraycopy(ByteUtils.int2byte(TimeUtill.getCurrentTimeInt()), 0, data, 20, 4);
                        CallbackData cbData = postServer(data, (short) 10, (short) 10);
                        res = cbData.isSuccess();
                    }
                }
            } else {
                byte[] data = new byte[26];
                byte[] deviceId = ByteUtils.str2Byte(monitorDevice.deviceId);
                if (deviceId != null) {
                    System.arraycopy(ByteUtils.short2byte((short) 10), 0, data, 0, 2);
                    System.arraycopy(deviceId, 0, data, 2, deviceId.length);
                    System.arraycopy(ByteUtils.short2byte(monitorDevice.deviceType),
                            0, data, 16, 2);
                    System.arraycopy(ByteUtils.int2byte(GlobalInfo.user.getUserId()), 0, data, 18, 4);
                    System.arraycopy(ByteUtils.int2byte(TimeUtill.getCurrentTimeInt()), 0, data, 22, 4);
                    CallbackData cbData = postServer(data, (short) 10);
                    res = cbData.isSuccess();
                }
            }
        }
        return res;
    }

    /**
     * Sub-command 15, then the monitor id padded to 14 bytes by to14Bytes, then a device type.
     * Both the Nox and the monitor must be set; otherwise only an error is logged. Dispatched as
     * 10010.
     */
    @Override
    public void startSeeRawData() {
        if (!checkSocketIsNotLive(10010)) {
            if (getDevice() != null && monitorDevice != null) {
                sTheadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ByteBuffer buffer = ByteBuffer.allocate(1024);
                        buffer.putShort((short) 15);
                            buffer.put(ByteUtils.to14Bytes(monitorDevice.deviceId.getBytes()));
                        // The id always comes from monitorDevice, while the type falls back to the
                        // Nox's whenever isDeviceNull reports the monitor as empty.
                        if (isDeviceNull(monitorDevice)) {
                            /*没有绑定其他设备，则用nox的*/
                            buffer.putShort(getDevice().deviceType);
                        } else {
                            buffer.putShort(monitorDevice.deviceType);

                        }

                        CallbackData cbData = postServer(toArray(buffer),
                                (short) 15);

                        cbData.setType(10010);
                        dataCallback(cbData);
                    }
                });
            } else {
                LogUtil.logE(TAG + "  Nox设备为空：" + getDevice() + "   或者监测设备未设置：" + monitorDevice);
            }

        }
    }


    @Override
    public void stopSeeRawData() {
        // Stop counterpart with sub-command 16. Both the liveness key and the callback type are
        // 16, not a 100xx value.
        if (!checkSocketIsNotLive(16)) {
            if (getDevice() != null && monitorDevice != null) {
                sTheadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ByteBuffer buffer = ByteBuffer.allocate(1024);
                           buffer.putShort((short) 16);
                            buffer.put(ByteUtils.to14Bytes(monitorDevice.deviceId.getBytes()));
                        if (isDeviceNull(monitorDevice)) {
                            /*没有绑定其他设备，则用nox的*/
                            buffer.putShort(getDevice().deviceType);
                        } else {
                            buffer.putShort(monitorDevice.deviceType);

                        }

                        CallbackData cbData = postServer(toArray(buffer),
                                (short) 16);

                        cbData.setType(16);
                        dataCallback(cbData);

                    }
                });
            } else {
                LogUtil.logE(TAG + "  Nox设备为空：" + getDevice() + "   或者监测设备未设置：" + monitorDevice);
            }

        }
    }

    /**
     * UI entry point that passes the current field to the overload below.
     */
    @Override
    public void realDataView() {
        //界面数据点击的
        realDataView(monitorDevice);
    }

    /**
     * The parameter shadows the field, so other callers can start the view for a device other than
     * monitorDevice. Sends sub-command 7 with a padded id and type, dispatched as 10005; the
     * stream that follows is decoded in parsePost under 1280 and 1286.
     */
    public void realDataView(final Device monitorDevice) {
        if (!checkSocketIsNotLive(10005)) {
            String log = TAG + " realDataView Nox设备：" + getDevice() + "，监测设备：" + monitorDevice;
            LogUtil.logE(log);
            LogUtil.log(log);
            if (getDevice() != null) {
                sTheadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ByteBuffer buffer = ByteBuffer.allocate(1024);
                            buffer.putShort((short) 7);
                        // Id and type always come from the same device: the Nox's own pair when
                        // the given monitor is empty, otherwise the monitor's.
                        if (isDeviceNull(monitorDevice)) {
                            buffer.put(ByteUtils.to14Bytes(getDevice().deviceId.getBytes()));
                            buffer.putShort(getDevice().deviceType);
                        } else {
                            buffer.put(ByteUtils.to14Bytes(monitorDevice.deviceId.getBytes()));
                            buffer.putShort(monitorDevice.deviceType);

                        }

                        CallbackData cbData = postServer(toArray(buffer),
                                (short) 7);
                        cbData.setType(10005);
                        dataCallback(cbData);
                    }
                });
            }
        }
    }

    @Override
    public boolean realDataViewSyn() {
        // No liveness check here; it runs on the caller's thread and returns whether the reply
        // succeeded, with no dispatch.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.putShort((short) 7);
         buffer.put(ByteUtils.to14Bytes((isDeviceNull(monitorDevice) ? getDevice() : monitorDevice).deviceId.getBytes()));
        if (isDeviceNull(monitorDevice)) {
            /*没有绑定其他设备，则用nox的*/
            buffer.putShort(getDevice().deviceType);
        } else {
            buffer.putShort(monitorDevice.deviceType);

        }

        CallbackData cbData = postServer(toArray(buffer),
                (short) 7);

        cbData.setType(10005);
        return cbData.isSuccess();

    }

    /**
     * Stop-view counterpart with sub-command 8 and callback 10006.
     */
    @Override
    public void realDataStopView() {
        if (!checkSocketIsNotLive(10006)) {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ByteBuffer buffer = ByteBuffer.allocate(1024);
                    buffer.putShort((short) 8);
                         // Id and type of the monitor device when one is set, as in realDataView.
                         buffer.put(ByteUtils.to14Bytes((isDeviceNull(monitorDevice) ? getDevice() : monitorDevice).deviceId.getBytes()));
                    if (isDeviceNull(monitorDevice)) {
                        buffer.putShort(getDevice().deviceType);
                    } else {
                        buffer.putShort(monitorDevice.deviceType);

                    }
                    CallbackData cbData = postServer(toArray(buffer),
                            (short) 8);
                    cbData.setType(10006);
                    dataCallback(cbData);
                }
            });
        }
    }


    @Override
    public boolean realDataStopViewSyn() {
        // Synchronous stop view: same body as realDataStopView, no liveness check, returns the
        // success flag only.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.putShort((short) 8);
         buffer.put(ByteUtils.to14Bytes((isDeviceNull(monitorDevice) ? getDevice() : monitorDevice).deviceId.getBytes()));
        if (isDeviceNull(monitorDevice)) {
            buffer.putShort(getDevice().deviceType);
        } else {
            buffer.putShort(monitorDevice.deviceType);

        }
        CallbackData cbData = postServer(toArray(buffer),
                (short) 8);
        cbData.setType(10006);
        return cbData.isSuccess();


    }

    /**
     * Power query for the monitor device, run on the worker; a null monitor only logs.
     */
    @Override
    public void powerGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (monitorDevice != null) {
                    byte[] data = ByteUtils.str2Byte(monitorDevice.deviceId);
                    // Types 10 and 17 go through the online-status request 1025 with their type,
                    // whose 17-byte reply is decoded in parseRespone as a power byte. Other types
                    // use request 1027, whose reply carries power at offset 17. Both are
                    // dispatched as 10007.
                    if (monitorDevice.deviceType == 10 || monitorDevice.deviceType == 17) {
                        if (!checkSocketIsNotLive(10007)) {
                            if (data != null) {
                                CallbackData cdData = requestServer(data, (short) 1025, monitorDevice.deviceType);
                                cdData.setType(10007);
                                LogUtil.logTemp(TAG + "电量获取结果:" + cdData);
                                dataCallback(cdData);
                            }
                        }
                    } else {
                        if (!checkSocketIsNotLive(10007)) {
                            CallbackData cdData = requestServer(data, (short) 1027);
                            cdData.setType(10007);
                            dataCallback(cdData);
                        }
                    }

                } else {
                    LogUtil.logE(TAG + "NOX里面监测设备是空的，powerGet");
                }

            }
        });
    }

    /**
     * Decodes a count byte followed by fixed 22-byte records: int seqid, twelve single-byte
     * fields, short musicSeqid and an int timestamp in seconds. A count of 2 therefore needs 1 +
     * 44 = 45 bytes.
     */
    private List<SceneAlarmClock> bytes2SceneAlarmClocks(byte[] bytes) {

        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        int datalength = buffer.get();


        int i = 0;
        List<SceneAlarmClock> alarms = new ArrayList<SceneAlarmClock>();
        while (i < datalength) {
            SceneAlarmClock alarm = new SceneAlarmClock();
            alarm.seqid = buffer.getInt();
            alarm.flag = buffer.get();
            alarm.smartFlag = buffer.get();
            alarm.smartOffset = buffer.get();
            alarm.startHour = buffer.get();
            alarm.startMinute = buffer.get();
            alarm.weekday = buffer.get();
            alarm.cycle = buffer.get();
            alarm.lazy = buffer.get();
            alarm.volum = buffer.get();
            alarm.lightIntensity = buffer.get();
            alarm.oscillatorFlag = buffer.get();
            alarm.musicType = buffer.get();
            alarm.musicSeqid = buffer.getShort();

            // The seconds value is multiplied by 1000L so the product is a long; an int product
            // would overflow for current epoch seconds.
            alarm.setUpdateDate(new Date(buffer.getInt() * 1000L));
            alarms.add(alarm);
            i++;
        }
        return alarms;


    }

    /**
     * Writes the count byte, then lets each alarm serialise itself. The buffer is returned with
     * its position after the last alarm, and callers pass it to toArray.
     */
    private ByteBuffer sceneAlarmClock2bytes(List<SceneAlarmClock> alarms) {
        int datalength = alarms.size();

        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.put((byte) datalength);
        for (int i = 0; i < datalength; i++) {
            SceneAlarmClock alarm = alarms.get(i);
            alarm.fillBuffer(buffer);
        }
        return buffer;
    }

    /**
     * 5000
     */
    @Override
    public void alarmGet() {
        // Request 820 for the alarm list. On success the result is cast to byte[] and replaced
        // with the decoded list, and the status is set to 0 or 3 from isSuccess before dispatch as
        // 5000.
        if (!checkSocketIsNotLive(5000)) {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    CallbackData data = requestServer((short) 820);
                    data.setType(5000);
                    if (data.isSuccess()) {
                        byte[] bytes = (byte[]) data.getResult();
                        data.setResult(bytes2SceneAlarmClocks(bytes));
                        data.setStatus(0);
                    } else {
                        data.setStatus(3);
                    }

                    dataCallback(data);
                }
            });
        }
    }


    /**
     * 5002
     */
    @Override
    public void alarmUpdate(List<SceneAlarmClock> alarms) {
        // Bulk update shares alarmConfigs with add; only the callback type 5002 tells the two
        // apart.
        alarmConfigs(alarms, 5002);
    }

    /**
     * Every add or update sends the full serialized list as request 819 for device type 2; the
     * type parameter is used both for the liveness check and as the callback type.
     */
    private void alarmConfigs(final List<SceneAlarmClock> alarms, final int type) {
        if (!checkSocketIsNotLive(type)) {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ByteBuffer buffer = sceneAlarmClock2bytes(alarms);

                    CallbackData cbData = requestServer(toArray(buffer),
                            (short) 819, (short) 2);

                    cbData.setType(type);
                    dataCallback(cbData);
                }
            });
        }
    }

    @Override
    public void alarmAdd(SceneAlarmClock alarm) {
        // Wraps a single alarm and stamps its update date with the current time before sending, so
        // the caller's alarm object is changed.
        List<SceneAlarmClock> alarms = new ArrayList<>();
        alarm.setUpdateDate(new Date());
        alarms.add(alarm);
        alarmConfigs(alarms, 5001);
    }

    /**
     * 5002
     */
    @Override
    public void alarmUpdate(SceneAlarmClock alarm) {
        // Same as alarmAdd, but reported as 5002.
        List<SceneAlarmClock> alarms = new ArrayList<>();
        alarm.setUpdateDate(new Date());
        alarms.add(alarm);
        alarmConfigs(alarms, 5002);
    }

    @Override
    public void alarmReset(List<SceneAlarmClock> alarms) {

    }

    @Override
    public void alarmDelete(SceneAlarmClock alarm) {
        // All single-alarm actions go through alarmControl, which identifies the alarm only by
        // seqid.
        alarmControl((byte) 0xE5, alarm, 5003);
    }


    @Override
    public void alarmClear() {

    }



    @Override
    public void environmentDataGet() {

    }

    /**
     * 5004
     */
    @Override
    public void alarmStart(SceneAlarmClock alarm) {
        // Control byte 0x01; only this value also logs a statistic and sets ringDate in
        // alarmControl.
        alarmControl((byte) 0x01, alarm, 5004);
    }

    /**
     * 5005
     */
    @Override
    public void alarmStop(SceneAlarmClock alarm) {

        // Control byte 0x00, reported as 5005.
        alarmControl((byte) 0x00, alarm, 5005);
    }

    /**
     * 5006
     */
    @Override
    public void alarmPreview(final SceneAlarmClock alarm) {

        // The 16-byte buffer fills exactly: sub-command 83 (2) + preview flag (1) + zero seqid (8)
        // + volume, light intensity and music type (3) + music seqid short (2). Sent as message 83
        // for type 2.
        if (!checkSocketIsNotLive(5006, 83)) {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ByteBuffer buffer = ByteBuffer.allocate(16);
                    buffer.putShort((short) 83);// 0x0053

                    buffer.put((byte) 0x03);//预览标志
                    buffer.putLong(0);
                    buffer.put((byte) alarm.volum);
                    buffer.put((byte) alarm.lightIntensity);
                    buffer.put((byte) alarm.musicType);
                    buffer.putShort((short) alarm.musicSeqid);

                    CallbackData cbData = postServer(toArray(buffer),
                            (short) 83, (short) 2);

                    cbData.setType(5006);
                    dataCallback(cbData);

                }
            });
        }
    }

    /**
     * 5007
     */
    @Override
    public void alarmStopPreview() {
        // No alarm is chosen for stopping a preview, so a new SceneAlarmClock supplies the seqid.
        alarmControl((byte) 0x04, new SceneAlarmClock(), 5007);
    }

    /**
     * 5008
     */
    @Override
    public void alarmEnable(SceneAlarmClock alarm) {
        // 0xE7 enables and 0xE6 disables; both go through alarmControl with their own callback
        // types.
        alarmControl((byte) 0xE7, alarm, 5008);
    }

    /**
     * 5009
     */
    @Override
    public void alarmDiable(SceneAlarmClock alarm) {
        alarmControl((byte) 0xE6, alarm, 5009);
    }

    /**
     * Body is sub-command 83, the control byte and seqid as a long. Unlike alarmPreview there is
     * no liveness check before queueing. The result's notify type is set to 83 so listeners can
     * match it.
     */
    protected void alarmControl(final byte type, final SceneAlarmClock alarm, final int callbacType) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {

                ByteBuffer buffer = ByteBuffer.allocate(1024);
                buffer.putShort((short) 83);
                buffer.put(type);
                buffer.putLong(alarm.seqid);
                CallbackData cbData = postServer(toArray(buffer),
                        (short) 83,
                        (short) 2);
                cbData.setType(callbacType);
                cbData.setNotifyType(83);
                // Only a successful start (0x01) logs the statistic and writes ringDate on the
                // caller's alarm object.
                if (type == (byte) 0x01) {
                    if (cbData.isSuccess()) {
                        LogUtil.logTemp("成功发送开启闹钟指令");
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                                -1, StatisticsLog.getCurrentPlayTime(),
                                9, 2, mContext.getString(R.string.timer_clock_start2));
                        alarm.ringDate = new Date();
                    }

                }

                dataCallback(cbData);
            }
        });
    }

    /**
     * ........................睡眠辅助......................
     */
    @Override
    public void sleepAidStart(SleepSceneConfig config) {
        // Only the light flag and music open flag of config go on the wire, with control 0.
        // config.light and config.music must be non-null. The config is not cached here;
        // sceneSleepConfigSet does that.
        LogUtil.e(TAG,"-----sleepAidStart-----config.light: "+config.light);
        LogUtil.e(TAG,"-----sleepAidStart-----config.music: "+config.music);
        sleepAidControl((byte) 0x00, config.light.lightFlag, config.music.musicOpenFlag, 8001);
    }
    @Override
    public void sleepAidStop(boolean isSlowlyStop) {
        // Slow stop uses control 0x02 and immediate stop 0x05; both zero the light and music bytes
        // and report 8002.
        if (isSlowlyStop) {
            sleepAidControl((byte) 0x02, (byte) 0, (byte) 0, 8002);
        } else {
            sleepAidControl((byte) 0x05, (byte) 0x00, (byte) 0x00, 8002);
        }
    }

    @Override
    public void sleepAidPause() {
        // Pause sends control 0x03 with light 0 and music 1.
        sleepAidControl((byte) 0x03, (byte) 0, (byte) 1, 8003);
    }



    @Override
    public void sleepAidResume() {
        // Resume sends control 0x04 with light and music both 1.
        sleepAidControl((byte) 0x04, (byte) 1, (byte) 1, 8004);
    }

    @Override
    public void sleepAidIsRunning() {
        // Fetches a fresh work mode on the worker and runs it through checkSleepAidStop, which may
        // send its own 8002 callback first. It then reports 8000.
        if (!checkSocketIsNotLive(8000)) {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    CallbackData data = workModeGetSync();
                    data.setType(8000);
                    NoxWorkMode workMode = (NoxWorkMode) data.getResult();
                    checkSleepAidStop(workMode);
                    if (workMode != null) {
                        // The result becomes a boolean only when a work mode came back; otherwise
                        // listeners get whatever requestServer left as the result.
                        data.setResult(workMode.sleepAidStatus == 1);
                    }
                    dataCallback(data);
                }
            });
        }
    }

    @Override
    public boolean sleepAidIsRunningSync() {
        // Uses only the cached work mode and never touches the socket; false before any work mode
        // has been received.
        boolean res = false;
        if (mWorkMode != null) {
            res = mWorkMode.sleepAidStatus == 1;
        }
        return res;
    }

    @Override
    public void sceneStart(int sceneId, boolean isAuto, SceneConfig config) {
        // Passes the config so sceneControlSync includes its light flag; isAuto is not part of the
        // message.
        sceneControl((byte) 0x01, sceneId, 6000, config);
    }

    @Override
    public boolean sceneStartSyn(int sceneId, boolean isAuto, SceneConfig config) {
        // Runs on the caller's thread but still dispatches the callback, and also returns its
        // success. The history status is reset first, as in sceneControl.
        boolean res = false;
        mHistoryUploadStatus = HistoryUpdateStatus.STATUS_IDLE;
        if (!checkSocketIsNotLive(6000, 0, sceneId)) {
            CallbackData data = sceneControlSync((byte) 0x01, sceneId, 6000, config);
            dataCallback(data);
            res = data.isSuccess();
        }
        return res;
    }

    @Override
    public void sceneDelete(int sceneId) {

        // Control 0xE5 with no config, reported as 6015.
        sceneControl((byte) 0xE5, sceneId, 6015);

    }

    @Override
    public void sceneStop(int sceneId) {
        // Control 0x00, reported as 6003.
        sceneControl((byte) 0x00, sceneId, 6003);
    }

    @Override
    public void scenePause(long sceneSeqId) {
        // Pause and resume take the scene seq id as a long and use controls 0x03 and 0x04.
        sceneControl((byte) 0x03, sceneSeqId, 6002);
    }

    @Override
    public void sceneResume(long sceneSeqId) {
        sceneControl((byte) 0x04, sceneSeqId, 6004);
    }

    @Override
    public void sceneSleepConfigSet(SleepSceneConfig config) {
        // Cached before sending, so sleepAidIsSmartStop reflects this config even if the send
        // fails or the socket is down.
        this.mSleepSceneConfig = config;
        sceneConfigSet(config);
    }

    @Override
    public void sceneLightingConfigSet(NoxLightingSceneConfig config) {
        sceneConfigSet(config);
    }

    @Override
    public void setMonitorDevice(Device monitorDevice) {
        // Plain setter; commands read the field when they run, so a change affects tasks already
        // queued.
        this.monitorDevice = monitorDevice;
    }

    @Override
    public void gestrureSet(List<Nox2GestureItem> gestures) {

    }

    @Override
    public void bluthoothPlayModeControl(boolean open) {

    }

    @Override
    public void lightNightSet(final NoxLight light) {
        // Runs the synchronous night-light request on the worker and dispatches its result.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData data = lightNightSetSync(light);
                dataCallback(data);
            }
        });
    }



    @Override
    public CallbackData lightNightSetSync(final NoxLight light) {
        // Ten-byte body: flag, brightness, r, g, b, w, start hour, start minute and the
        // continue-time short, sent as request 813 for type 2. No liveness check; the result is
        // typed 7006 and returned undispatched.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.put(light.lightFlag);
        buffer.put(light.brightness);
        buffer.put(light.r);
        buffer.put(light.g);
        buffer.put(light.b);
        buffer.put(light.w);
        buffer.put(light.startHour);

        buffer.put(light.startMinute);

        buffer.putShort(light.getContinueTime());
        CallbackData data = requestServer(toArray(buffer), (short) 813, (short) 2);
        data.setType(7006);
        return data;
    }

    /**
     * 9007
     * 音乐列表
     */
    @Override
    public void musicListSet(final Music music) {
        LogUtil.e(TAG,"--------musicListSet-------music: "+music);
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The list request serialises itself into the buffer; it is sent as request 815
                // for type 2 and reported as 9007.
                Nox2Packet.MusicListReq req = new Nox2Packet.MusicListReq(music,false);
                ByteBuffer buffer = ByteBuffer.allocate(1024);
                req.fillBuffer(buffer);
                CallbackData data = requestServer(toArray(buffer), (short) 815, (short) 2);
                data.setType(9007);
                dataCallback(data);
            }
        });


    }

    @Override
    public void musicPlayModeSet(Music music) {
        // Control flag 0x04 through musicControl, reported as 9008.
        musicControl((byte) 0x04, music, 9008);
    }

    @Override
    public void musicPlayNext() {

    }

    @Override
    public void musicPlayPre() {

    }

    @Override
    public void musicPlayStateGet() {

    }

    @Override
    public void musicSeekTo(Music music) {

    }

    @Override
    public void gestureLightListSet(List<NoxLight> lights) {
        // Operations this device lacks answer right away with a no-support callback of the
        // matching type, so listeners always get a reply.
        dataCallback(CallbackData.noSupportData(sender, 7007));
    }


    @Override
    public void gestureAlbumListSet(List<Music> musics) {
        dataCallback(CallbackData.noSupportData(sender, 7008));
    }

    @Override
    public void gestureAlbumListGet() {
        dataCallback(CallbackData.noSupportData(sender, 7009));
    }

    @Override
    public void buttonFuctionSet(boolean isLightStart, boolean isMusticStart, boolean isAromatherapyStart) {
        dataCallback(CallbackData.noSupportData(sender, 7013));
    }

    @Override
    public void aromatherapyTimerSet(AromatherapyTimeCmd cmd, List<AromathrapyTimer> timers) {
        dataCallback(CallbackData.noSupportData(sender, 7014));
    }

    @Override
    public void onekeyOpen(SleepAidCtrlMode mode, AromatherapySpeed speed, NoxLight light) {
        dataCallback(CallbackData.noSupportData(sender, 7015));
    }

    @Override
    public void onekeyClose(SleepAidCtrlMode mode) {
        dataCallback(CallbackData.noSupportData(sender, 7016));
    }


    @Override
    public boolean netSet(ServerNetType type, String ip, int port, String httpHost) {
        // Reports no support through the callback but still returns true to the caller.
        dataCallback(CallbackData.noSupportData(sender, 7017));
        return true;
    }

    @Override
    public boolean netSet() {
        dataCallback(CallbackData.noSupportData(sender, 7017));
        return true;
    }
    @Override
    public CallbackData updateStatusGet() {
        // Returns the no-support result with type -1 without dispatching it.
        return CallbackData.noSupportData(getSender(), -1);
    }

    @Override
    public void lightSoundTutorialSet(String path) {

    }

    @Override
    public void aromatherapyStart(SleepAidCtrlMode mode, AromatherapySpeed speed) {
        dataCallback(CallbackData.noSupportData(sender, 7011));
    }

    @Override
    public void aromatherapyStop(SleepAidCtrlMode mode) {
        dataCallback(CallbackData.noSupportData(sender, 7012));
    }

    @Override
    public void sceneConfigSet(SceneConfig config) {
        // A null config gives an empty list, which is sent as a single count byte of 0.
        ArrayList<SceneConfig> configs = new ArrayList<>();
        if (config != null) {
            configs.add(config);
        }
        sceneConfigSet(configs);
    }

    @Override
    public CallbackData sceneConfigSetSync(SceneConfig conf) {
        // Body is a count byte followed by each config's own serialisation, sent as request 817
        // for type 2. No liveness check and no dispatch; the result is the success flag typed
        // 6012. Login uses this through configDeviceAfterBindSync.
        ArrayList<SceneConfig> configs = new ArrayList<>();
        if (conf != null) {
            configs.add(conf);
        }
        ByteBuffer buffer = ByteBuffer.allocate(1024);

        int count = configs.size();
        buffer.put((byte) count);
        for (SceneConfig config : configs) {
            config.fillBuffer(buffer);
        }
        CallbackData data = requestServer(toArray(buffer), (short) 817, (short) 2);
        data.setType(6012);
        data.setResult(data.isSuccess());
        return data;
    }

    @Override
    public void sceneConfigSet(final ArrayList<SceneConfig> configs) {
        // Async list form with the same body. Besides dispatching 6012 it logs a success or
        // failure statistic tagged with the sleep-help device type.
        if (!checkSocketIsNotLive(6012)) {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ByteBuffer buffer = ByteBuffer.allocate(1024);

                    int count = configs.size();
                    buffer.put((byte) count);
                    for (SceneConfig config : configs) {
                        config.fillBuffer(buffer);
                    }
                    CallbackData data = requestServer(toArray(buffer), (short) 817, (short) 2);

                    data.setType(6012);
                    data.setResult(data.isSuccess());
                    dataCallback(data);
                    if (data.isSuccess()) {
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                                -1, StatisticsLog.getCurrentPlayTime(),
                                8, StatisticsLog.getSleepHelpDeviceType(),
                                mContext.getString(R.string.aid_set_success));
                    } else {
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                                -1, StatisticsLog.getCurrentPlayTime(),
                                8, StatisticsLog.getSleepHelpDeviceType(),
                                mContext.getString(R.string.aid_set_fail));
                    }
                }
            });
        }
    }

    private void sceneControl(final byte type, final long sceneSeqId, final int callbacType,
                              final SceneConfig config) {
        // The history status is reset before the liveness check, so even a command that is never
        // sent clears a stale status before the next downHistory. The seq id is cast to int only
        // for the check.
        mHistoryUploadStatus = HistoryUpdateStatus.STATUS_IDLE;
        if (!checkSocketIsNotLive(callbacType, 0, (int) sceneSeqId)) {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    CallbackData data = sceneControlSync(type, sceneSeqId, callbacType, config);
                    dataCallback(data);
                }
            });
        }
    }

    private void sceneControl(final byte type, final long sceneSeqId, final int callbacType) {
        // Variant without a config, used by delete, stop, pause and resume. After dispatch it logs
        // a statistic with the connection device's type, so getDevice() must be non-null when the
        // task runs.
        mHistoryUploadStatus = HistoryUpdateStatus.STATUS_IDLE;
        if (!checkSocketIsNotLive(callbacType, 0, (int) sceneSeqId)) {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    CallbackData data = sceneControlSync(type, sceneSeqId, callbacType, null);
                    dataCallback(data);
                    if (data.isSuccess()) {
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                                -1, StatisticsLog.getCurrentPlayTime(),
                                12, getDevice().deviceType, mContext.getString(R.string.scene_stop_success));
                    } else {
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                                -1, StatisticsLog.getCurrentPlayTime(),
                                12, getDevice().deviceType, mContext.getString(R.string.scene_stop_fail2));
                    }
                }
            });
        }
    }

    private CallbackData sceneControlSync(byte type, long sceneSeqId, int callbacType, SceneConfig config) {
        ByteBuffer buffer = ByteBuffer.allocate(1024);

        // Seventeen-byte body: sub-command 81 (2), control (1), seq id as long (8), four fixed
        // bytes 0xFF 0xFF 0xFF 0x00, then two config-dependent bytes.
        buffer.putShort((short) 81);
        buffer.put(type);
        buffer.putLong(sceneSeqId);

        buffer.put((byte) 0xFF);
        buffer.put((byte) 0xFF);
        buffer.put((byte) 0xFF);
        buffer.put((byte) 0x00);


        // With a config the light flag and 0xFF are sent; without one both bytes are 0.
        if (config != null) {
            /**
             * 带上配置中的灯光标志
             */
            buffer.put(config.light.lightFlag);
            buffer.put((byte) 0xFF);
        } else {
            buffer.put((byte) 0x00);
            buffer.put((byte) 0x00);
        }


        CallbackData data = postServer(toArray(buffer), (short) 81, (short) 2);
        data.setType(callbacType);
        // The result carries the seq id truncated to int so listeners can tell which scene was
        // addressed. The matching ack is handled under 256/81 in parseAck.
        data.setResult((int) sceneSeqId);
        return data;
    }

    /**
     * 控制音乐
     *
     * @param ctlFlag 音乐的控制flag
     */

    public void musicControl(final byte ctlFlag, final Music music, final int callbacType) {
        // Body starts with sub-command 84 and a control byte whose low nibble is ctlFlag and whose
        // high nibble is a source type. With null or alarm music the source is 0. Otherwise it is
        // 2 while GlobalInfo.getSceneStatus() is true and 3 when it is false; for example play
        // (0x01) during a scene gives 0x21.
        if (!checkSocketIsNotLive(callbacType)) {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ByteBuffer buffer = ByteBuffer.allocate(1024);

                    buffer.putShort((short) 84);
                    int sourceType = 0;
                    if (music != null && music.musicType != Music.MusicType.ALARM) {
                        sourceType = GlobalInfo.getSceneStatus() ? 2 : 3;
                    }

                    buffer.put((byte) (ctlFlag | (sourceType << 4)));
                    if (music != null) {
                        // The real volume is sent only for a volume set (0x03) or alarm music; all
                        // other cases send 0xFF. With null music the body is just the sub-command
                        // and control byte.
                        if (ctlFlag == 0x03 || music.musicType == Music.MusicType.ALARM) {
                            buffer.put(music.voloume);
                        } else {
                            buffer.put((byte) 0xFF);
                        }

                        music.fillBuffer(buffer);
                    }
                    CallbackData data = postServer(toArray(buffer), (short) 84, (short) 2);
                    data.setType(callbacType);
                    // The result is replaced with a plain boolean, and callbacType 0 is dispatched
                    // like any other value.
                    data.setResult(data.isSuccess());
                    dataCallback(data);
                }
            });
        }


    }

    private void musicDownloadOrDelete(final byte downFlag, Music music) {
        // Always targets the user's type-2 device, not monitorDevice; with none bound only an
        // error is logged. Body: sub-command 68, id bytes, type 2, music type value and the flag.
        // It is sent with postServerAync, with no liveness check and no callback.
        Device nox = GlobalInfo.user.getDevice((short) 2);
        if (nox == null) {
            LogUtil.logE(TAG + " musicDownloadOrDelete  " + "没有Nox");
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            buffer.putShort((short) 68);
            byte[] device = ByteUtils.str2Byte(nox.deviceId);
            buffer.put(device);
            buffer.putShort((short) 2);
            buffer.put(music.musicType.value);
            buffer.put(downFlag);
            postServerAync(toArray(buffer), (short) 68, (short) 2);
        }
    }

    @Override
    public void musicStart(Music music) {
        LogUtil.log(TAG + " musicStart music:" +music);
        LogUtil.e(TAG,"------musicStart--------music:  "+music);
            // Control flag 0x01, reported as 9001.
            musicControl((byte) 0x01, music, 9001);

    }

    /**
     * 发送音乐停止
     */
    @Override
    public void musicStop(Music music) {
        // The public stop always asks for a callback.
        musicStop(music, true);
    }

    @Override
    public void musicStop(Music music, boolean needCallback) {
        // needCallback false sends the same stop command but dispatches it with callback type 0
        // instead of 9002.
        musicControl((byte) 0x00, music, needCallback ? 9002 : 0);
    }

    @Override
    public void musicPause(Music music) {
        // Control flag 0x02, reported as 9005.
        musicControl((byte) 0x02, music, 9005);
    }

    @Override
    public void musicDownload(SleepMusic music) {

    }

    @Override
    public void musicDelete(Music music) {
        // Delete uses flag 0x02 in musicDownloadOrDelete.
        musicDownloadOrDelete((byte) 0x02, music);
    }

    @Override
    public boolean musicIsPlaying(Music.MusicType musicType) {
        // Returns true for every music type without asking the device.
        return true;
    }

    @Override
    public void musicVolumeSet(Music music) {
        LogUtil.e(TAG,"------musicVolumeSet--------music:  "+music);
        // Control flag 0x03, the only flag that sends music.voloume for non-alarm music.
        musicControl((byte) 0x03, music, 9003);

    }

    /**
     * 设置灯光 START
     */
    void lightControl(final byte ctl, final NoxLight light, final int callbacType) {
        // A dead socket only logs a connection-failure statistic; no command is sent and no
        // callback follows. Otherwise the body is sub-command 82, a control byte, and with a light
        // its brightness and mode fields.
        if (checkSocketIsNotLive(callbacType)) {
            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                    -1, StatisticsLog.getCurrentPlayTime(),
                    11, 2, mContext.getString(R.string.device_connect_fail_log));
        } else {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ByteBuffer buffer = ByteBuffer.allocate(1024);
                    buffer.putShort((short) 82);

                    if (light != null) {
                        // The light's ctrlMode value goes into the high nibble; for example
                        // control 0x02 with ctrlMode value 1 gives 0x12.
                        buffer.put((byte) (ctl | (light.ctrlMode.value << 4)));
                    } else {
                        buffer.put(ctl);
                    }


                    if (light != null) {
                        buffer.put(light.brightness);
                        light.fillLightMode(buffer);
                    }

                    CallbackData data = postServer(toArray(buffer),
                            (short) 82, (short) 2);
                    data.setType(callbacType);
                    data.setResult(data.isSuccess());

                    dataCallback(data);

                }
            });
        }


    }

    @Override
    public void lightOpen(NoxLight noxLight) {
        // Control 0x01, also used by lightColorSet(NoxLight), so both report 7001.
        lightControl((byte) 0x01, noxLight, 7001);
    }

    @Override
    public void lightColorSet(NoxLight noxLight) {
        lightOpen(noxLight);
    }

    /**
     * 关闭灯
     */
    @Override
    public void lightClose(NoxLight light) {
        // Control 0x00; a null light sends only the sub-command and control byte.
        lightControl((byte) 0x00, light, 7002);
    }

    @Override
    public void lightBrightness(NoxLight light) {
        // Control 0x02, reported as 7003.
        lightControl((byte) 0x02, light, 7003);
    }


    /**
     *
     * @param startTime 开始时间
     * @param count 数据条数
     * @return
     */
    public CallbackData uploadEnvironmentHistory(int startTime, int count) {
        // Thirty-byte body: sub-command 67 (2), the Nox id padded to 14, type 2 (2), user id,
        // start time and count (4 each), posted as message 67 on the caller's thread.
        // downHistory's phone path calls it with the monitor start time and the sleep-curve
        // length.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        /**
         * 指令
         */
        buffer.putShort((short) 67);
        buffer.put(ByteUtils.to14Bytes(getDevice().deviceId.getBytes()));
        buffer.putShort((short) 2);
        buffer.putInt(GlobalInfo.user.getUserId());
        /*开始时间*/
        buffer.putInt(startTime);
        /*条数*/
        buffer.putInt(count);
        CallbackData data = postServer(toArray(buffer), (short) 67);

        data.setResult(data.isSuccess());
        String log = TAG + " uploadEnvironmentHistory startTime:" + startTime + ",count:" + count + " " + data.toString();
        LogUtil.log(log);

        return data;
    }


    /**
     * 下载历史记录
     */
    public void realDownHistory(Handler handler, HistoryUpdateStatus status) {
        // Reacts only to ERROR, NO_DATA and FINISH; START, SYNING, UPLOADING, SUCCESS and IDLE
        // change nothing and leave the timeout armed. ERROR sends message 100 but keeps
        // isUserDownloadHistory set, so later status pushes still reach this method.
        LogUtil.log(TAG + " realDownHistory handler:" + (handler == null) + ",status:" + status);
        if (status == HistoryUpdateStatus.STATUS_ERROR) {
            mIsHistoryDownLoadTimeout = false;
            if (handler != null) {
                handler.sendEmptyMessage(100);
            }
        } else if (status == HistoryUpdateStatus.STATUS_NO_DATA) {
            // No data: ends the download and tells the handler with message 65535.
            mIsHistoryDownLoadTimeout = false;
            isUserDownloadHistory = false;
            if (handler != null) {
                handler.sendEmptyMessage(65535);
            }
        } else if (status == HistoryUpdateStatus.STATUS_FINISH) {
            // Finish clears both flags and cancels the pending timeout, then continues on a new
            // thread that waits 2 seconds before deciding how to fetch the report.
            mIsHistoryDownLoadTimeout = false;
            isUserDownloadHistory = false;
            if (handler != null) {
                handler.removeCallbacks(mSynHistoryTimeoutRunnable);
            }
            LogUtil.logTemp(TAG + "开始同步数据");
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    CallbackData cd = new CallbackData();
                    cd.setSender(sender);
                    cd.setStatus(0);
                    cd.setType(80);
                    SystemClock.sleep(2000);
                    // A window under 600 seconds yields no report and message 0. For example start
                    // 5000 and end 5400 give 400 < 600. A start time of 1000 or less, as before
                    // any downHistory, skips this check.
                    if (mDownHistoryStartTime > 1000 && mDownHistoryEndTime - mDownHistoryStartTime < 600) {
                        LogUtil.logTemp("当前的测试的时间，小于10分钟，无报告");
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                                -1, StatisticsLog.getCurrentPlayTime(),
                                10, monitorDevice.deviceType, mContext.getString(R.string.no_report1));
                        if (handler != null) {
                            handler.obtainMessage(0, 0, 0).sendToTarget();
                        }
                    } else {
                        HistoryDataServer data = new HistoryDataServer();
                        // A monitor of type -1 with no active scene uploads the report built in
                        // the app through AppManager. It first fetches environment data for one
                        // second on each side of the monitor start time. Without that detail it
                        // uploads the report with null environment arrays.
                        if (monitorDevice != null && monitorDevice.deviceType == -1 && !GlobalInfo.getSceneStatus()) {
                            /**
                             * 场景未开启，上传App生成的报告
                             */
                            AppManager manager = (AppManager) DeviceManager.getManager(mContext, monitorDevice);
                            LogUtil.logTemp(TAG + "  App开始同步云端报告");
                            Detail detail = data.downHistoryEnvrionmentData(AppManager.getmMonitorStartTime() - 1, AppManager.getmMonitorStartTime() + 1, 1, 1);
                            int[] temp = null;
                            int[] humidity = null;
                            if (detail != null) {
                                temp = detail.geteTemp();
                                humidity = detail.geteHumidity();
                            }
                            String log = TAG + " realDownHistory detail is null:" + (detail == null) + ",temp:" + temp + ",humidity:" + humidity;
                            LogUtil.log(log);
                            if (detail == null) {
                                LogUtil.logTemp(TAG + "   下载环境参数失败，上传没有环境参数的报告");
                                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                                        -1, StatisticsLog.getCurrentPlayTime(),
                                        10, 2, mContext.getString(R.string.no_report4));
                                manager.upLoadHistory(getDevice().deviceId, null, null, null, null, handler);
                            } else {
                                LogUtil.log(TAG + " realDownHistory detail:" + detail);
                                manager.upLoadHistory(getDevice().deviceId, detail.geteTemp(),
                                        detail.geteHumidity(), detail.geteNoise(), detail.geteLight(), handler);
                            }
                        } else {
                            LogUtil.logTemp(TAG + "   同步云端报告");
                            // Every other case leaves the report sync to
                            // HistoryDataServer.downHistoryCount with the same handler.
                            data.downHistoryCount(handler);
                        }
                    }
                }
            }.start();

        }
    }

    /**
     * Uses the handler saved by the last downHistory; before the first call it is null, so no
     * messages are sent, though the FINISH thread still runs.
     */
    public void realDownHistory(HistoryUpdateStatus status) {
        realDownHistory(mDownHistoryHandler, status);
    }

    /**
     * Posted 30 seconds ahead by downHistory. If no final status arrived by then, it assumes
     * FINISH and continues the sync, but only for a user-started download or a type -1 monitor.
     */
    final Runnable mSynHistoryTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.log(TAG + " sync report timeout:" + mIsHistoryDownLoadTimeout);
            if (mIsHistoryDownLoadTimeout) {
                /**
                 * 超时未收到上传状态，按上传完成处理
                 */
                LogUtil.logTemp("未收到云端上传报告的状态，同步超时========== isUserDownloadHistory:" + isUserDownloadHistory);
                mHistoryUploadStatus = HistoryUpdateStatus.STATUS_FINISH;
                if (isUserDownloadHistory || (monitorDevice != null && monitorDevice.deviceType == -1)) {
                    realDownHistory(mHistoryUploadStatus);
                }
            }
        }
    };

    @Override
    public void downHistory(int startTime, int endTime, Handler handler) {
        // Uses the last status pushed by the server, which is STATUS_IDLE after any scene control.
        downHistory(startTime, endTime, handler, mHistoryUploadStatus);
    }

    public void downHistory(final int startTime, final int endTime, final Handler handler, final HistoryUpdateStatus status) {

        // The window, handler and both flags are set and the timeout posted before any branch, so
        // even the null-monitor path leaves a timeout pending.
        mDownHistoryStartTime = startTime;
        mDownHistoryEndTime = endTime;
        mDownHistoryHandler = handler;
        mIsHistoryDownLoadTimeout = true;
        isUserDownloadHistory = true;

        LogUtil.log(TAG + " downHistory handler:" + (handler == null) + ",status:" + status);
        if (handler != null) {
            handler.postDelayed(mSynHistoryTimeoutRunnable, 30000L);
        }

        LogUtil.logTemp(TAG + "  nox开始同步报告，监测设备类型：" +(monitorDevice!=null?monitorDevice.deviceType:"空")+"    handler是否为空？"+(handler==null));

        if (monitorDevice != null) {
            // For a phone monitor with an active scene the report is already on the server side,
            // so FINISH is applied right away. Otherwise the report is built locally on the
            // worker.
            if (DeviceType.isPhone(monitorDevice.deviceType)) {
                if (GlobalInfo.getSceneStatus()) {
                    LogUtil.logTemp("场景开启，同步历史数据报告");
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                            -1, StatisticsLog.getCurrentPlayTime(),
                            10, monitorDevice.deviceType, mContext.getString(R.string.synchronize_history_report));
                    realDownHistory(handler, HistoryUpdateStatus.STATUS_FINISH);
                } else {
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                            -1, StatisticsLog.getCurrentPlayTime(),
                            10, monitorDevice.deviceType, mContext.getString(R.string.synchronize_new_report));
                    LogUtil.logTemp("场景未开启，同步本地数据报告");
                    sTheadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            AppManager appManager = (AppManager) DeviceManager.getManager(mContext, monitorDevice);
                            PhoneAlgorithmOut algorithmOut = appManager.getmAlgorithOut();
                            // With no algorithm output yet, stopSleep(false) is tried, and the
                            // output is re-read only when it reports success. A still-null output
                            // ends the sync with message 100.
                            if (algorithmOut == null) {
                                if (appManager.stopSleep(false)) {
                                    algorithmOut = appManager.getmAlgorithOut();
                                }

                            }
                            if (algorithmOut == null) {
                                /**
                                 * 报告生成失败的统计
                                 */
                                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                                        -1, StatisticsLog.getCurrentPlayTime(),
                                        10, monitorDevice.deviceType, mContext.getString(R.string.synchronize_report_fail3));
                                LogUtil.logTemp("App没有生成报告");
                                if (handler != null) {
                                    handler.sendEmptyMessage(100);
                                    handler.removeCallbacks(mSynHistoryTimeoutRunnable);
                                }
                            } else {
                                if (algorithmOut.getSleep_curve() != null) {
                                    // On success nothing more happens here; the sync goes on when
                                    // the server pushes status 80, which reaches realDownHistory
                                    // because isUserDownloadHistory is set. On failure the timeout
                                    // is cancelled and the report is uploaded without environment
                                    // data.
                                    CallbackData data = uploadEnvironmentHistory(AppManager.getmMonitorStartTime(), algorithmOut.getSleep_curve().length);
                                    if (!data.isSuccess()) {
                                        if (handler != null) {
                                            handler.removeCallbacks(mSynHistoryTimeoutRunnable);
                                        }

                                        LogUtil.logTemp(TAG + "   发送下载环境指令失败，上传无环境参数报告");
                                        appManager.upLoadHistory(getDevice().deviceId, null, null, null, null, handler);
                                    }
                                } else {

                                    // No sleep curve means no report: message 0, as in the
                                    // short-window case.
                                    if (handler != null) {
                                        handler.obtainMessage(0, 0, 0).sendToTarget();
                                        handler.removeCallbacks(mSynHistoryTimeoutRunnable);
                                    }
                                }
                            }
                        }
                    });
                }

            } else if (status != HistoryUpdateStatus.STATUS_IDLE) {
                realDownHistory(status);
            }
        } else {
            LogUtil.logTemp(TAG + "   Nox同步数据，监测设备为空，不同步数据");
        }
    }

    public void lightColorSet(byte r, byte g, byte b, byte w) {
        if (!checkSocketIsNotLive(256, 58)) {
            // Six bytes: sub-command 58 followed by r, g, b and w, sent with postServerAync and no
            // callback.
            byte[] msgdata = new byte[6];
            int index = 0;

            System.arraycopy(ByteUtils.short2byte((short) 58), 0, msgdata, index, 2);
            index = index + 2;
            msgdata[index++] = r;// 红
            msgdata[index++] = g;// 绿

            msgdata[index++] = b;// 蓝

            msgdata[index++] = w;// 白

            postServerAync(msgdata, (short) 58);
        }

    }


    public void clockSleepSet(String deviceId, short deviceState, byte valid, byte startHour, byte startMinute, byte endHour, byte endMinute) {
        if (!checkSocketIsNotLive(806)) {
            byte[] device = ByteUtils.str2Byte(deviceId);
            if (device != null) {
                // With a 14-byte id the 21 bytes fill exactly: id 0..13, type 14..15, then valid,
                // start hour, start minute, end hour and end minute, sent as request 806 without
                // waiting.
                byte[] data = new byte[21];
                int index = 0;
                System.arraycopy(device, 0, data, index, device.length);
                index += device.length;
                System.arraycopy(ByteUtils.short2byte(deviceState), 0, data, index, 2);
                index += 2;
                data[index++] = valid;// 是否有效

                data[index++] = startHour;// 开始的小时

                data[index++] = startMinute;// 开始的分钟

                data[index++] = endHour;// 结束的小时

                data[index++] = endMinute;// 结束的分钟

                requestServerAync(data, (short) 806);
            }
        }


    }

    public void dayModelSet(byte light, byte model, byte cycleModel, byte r, byte g, byte b, byte w) {
        if (!checkSocketIsNotLive(804)) {

            // Seven single bytes in argument order, sent as request 804 without a sub-command
            // prefix.
            byte[] msgdata = new byte[7];
            int index = 0;

            msgdata[index++] = light;
            msgdata[index++] = model;

            msgdata[index++] = cycleModel;

            msgdata[index++] = r;// 红

            msgdata[index++] = g;// 绿

            msgdata[index++] = b;// 蓝

            msgdata[index++] = w;// 白

            requestServerAync(msgdata, (short) 804);
        }

    }


    public void userOnLine(int userId) {
        if (!checkSocketIsNotLive(256, 0)) {
            // Ten bytes: sub-command 0, user id at 2..5 and the current time at 6..9, sent without
            // waiting.
            byte[] msgdata = new byte[10];

            byte[] memberId = ByteUtils.int2byte(userId);
            byte[] time = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());

            // 账户系统用户ID
            System.arraycopy(ByteUtils.short2byte((short) 0), 0, msgdata, 0, 2);
            System.arraycopy(memberId, 0, msgdata, 2, 4);

            // 时间
            System.arraycopy(time, 0, msgdata, 6, 4);
            postServerAync(msgdata, (short) 0);
        }
    }


    /**
     * Returns true once the four-byte body (sub-command 48, color, intensity) is queued, not when
     * the device confirms it.
     */
    public boolean setLightIntenSity(byte color, byte intenSity) {
        boolean res = false;
        if (!checkSocketIsNotLive(256, 48)) {
            byte[] data = new byte[4];
            System.arraycopy(ByteUtils.short2byte((short) 48), 0, data, 0, 2);
            data[2] = color;
            data[3] = intenSity;
            postServerAync(data, (short) 48);
            res = true;
        }
        return res;
    }


    public void getDeviceVersion(String deviceid) {
        if (!checkSocketIsNotLive(514)) {
            // Id bytes from offset 0 and type 2 at 14..15, sent as request 514 without waiting.
            byte[] data = new byte[16];

            byte[] deviceId = ByteUtils.str2Byte(deviceid);
            System.arraycopy(deviceId, 0, data, 0,
                    deviceId.length);
            int index = 14;
            System.arraycopy(ByteUtils.short2byte((short) 2), 0, data, index, 2);
            requestServerAync(data, (short) 514);
        }
    }




    @Override
    public void workModeGet() {
        // The 1044 reply is decoded by the matching branch of parseRespone, which also updates the
        // cached work mode; this method then sets the type to 10008 and dispatches.
        if (!checkSocketIsNotLive(10008)) {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    CallbackData data = workModeGetSync();
                    data.setType(10008);
                    dataCallback(data);
                }
            });
        }
    }

    public CallbackData workModeGetSync() {
        // Synchronous request 1044 for device type 2, also used by sleepAidIsRunning.
        return requestServer((short) 1044, (short) 2);
    }


    public void sleepAidControl(final byte control, final byte lightControl,
                                final byte musicControl, final int callbacType) {
        // Five bytes: sub-command 55, control, light and music, posted as message 55 with no
        // liveness check. A successful reply also logs a sleep-aid statistic.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data = new byte[5];
                System.arraycopy(ByteUtils.short2byte((short) 55), 0,
                        data, 0, 2);

                data[2] = control;
                data[3] = lightControl;
                data[4] = musicControl;
                CallbackData cbData = postServer(data, (short) 55);
                cbData.setType(callbacType);
                dataCallback(cbData);
                if (cbData.isSuccess()) {
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                            -1, StatisticsLog.getCurrentPlayTime(),
                            8, 2, mContext.getString(R.string.aid_sleep_operation));
                }

            }
        });
    }

    public void updateFireware(String deviceId, short deviceVer,
                               short deviceType, int appStatus) {
        // Dead socket: only a failure statistic is logged. Layout: sub-command 32 at 0..1, id from
        // 2, type at id length + 2 (16 for a 14-byte id), app status at 18 and version at 19..20,
        // filling the 21 bytes.
        if (checkSocketIsNotLive(256, 32)) {
            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                    -1, StatisticsLog.getCurrentPlayTime(),
                    7, deviceType, mContext.getString(R.string.update_connect_fail));
        } else {
            int index = 0;
            byte[] data = new byte[21];
            System.arraycopy(ByteUtils.short2byte((short) 32), 0, data, index, 2);
            index = index + 2;

            byte[] deviceID = ByteUtils.str2Byte(deviceId);
            System.arraycopy(deviceID, 0, data, index, deviceID.length);

            index = deviceID.length + 2;
            System.arraycopy(ByteUtils.short2byte(deviceType), 0, data, index, 2);
            index = index + 2;

            data[index++] = (byte) appStatus;

            System.arraycopy(ByteUtils.short2byte(deviceVer), 0, data, index, 2);
            index = index + 2;

            postServerAync(data, (short) 32);
        }
    }


    @Override
    public void queryDeviceLine(String deviceId, short deviceType) {
        // Async form of queryDeviceOnlineStatus; the reply goes through parseRespone's 1025 branch
        // and updates the online flags.
        if (!checkSocketIsNotLive(1025)) {
            LogUtil.log(TAG + " queryDeviceLine deviceId:" + deviceId + ",deviceType:" + deviceType + ",caller:" + LogUtil.getCaller());
            byte[] data = new byte[16];
            byte[] deviceIdBytes = ByteUtils.str2Byte(deviceId);

            int index = 0;

            System.arraycopy(deviceIdBytes, 0, data, index, deviceIdBytes.length);
            index += deviceIdBytes.length;

            System.arraycopy(ByteUtils.short2byte(deviceType), 0, data, index,
                    2);


            requestServerAync(data, (short) 1025);
        }
    }

    /**
     * 查询设备在线状态
     */
    public CallbackData queryDeviceOnlineStatus(String deviceId, short deviceType) {
        // A non-null result from checkConnectState is returned as is and nothing is sent; only
        // null leads to the synchronous 16-byte request of id and type. The 512/517 login branch
        // of parseRespone calls this.
        CallbackData cd = checkConnectState(1025, 0);
        if (cd == null) {
            byte[] data = new byte[16];
            byte[] deviceIdBytes = ByteUtils.str2Byte(deviceId);

            int index = 0;

            System.arraycopy(deviceIdBytes, 0, data, index, deviceIdBytes.length);
            index += deviceIdBytes.length;

            System.arraycopy(ByteUtils.short2byte(deviceType), 0, data, index,
                    2);



            cd = requestServer(data, (short) 1025);
        }

        return cd;
    }

    public void attendDeviceNetWork(String deviceId, short deviceType) {
        if (!checkSocketIsNotLive(256, 66)) {
            // Eighteen bytes: sub-command 66, id from 2 and the type after the id, sent without
            // waiting.
            byte[] data = new byte[18];
            byte[] deviceIdBytes = ByteUtils.str2Byte(deviceId);

            int index = 0;

            System.arraycopy(ByteUtils.short2byte((short) 66), 0, data,
                    index, 2);
            index += 2;

            System.arraycopy(deviceIdBytes, 0, data, index, deviceIdBytes.length);
            index += deviceIdBytes.length;

            System.arraycopy(ByteUtils.short2byte(deviceType), 0, data, index,
                    2);


            postServerAync(data, (short) 66);
        }
    }

    @Override
    public void recoveryMode(RecoveryMode mode) {

    }

    @Override
    public void configDeviceAfterBindSync() {
        // Sends the stored sleep scene config for this device's type synchronously and drops the
        // result; a null config is sent as a count of 0.
        SleepSceneConfig config = SceneUtils.getSleepSceneConfig(getDeviceType());
        sceneConfigSetSync(config);
    }

    @Override
    public void logGet() {

    }

    @Override
    public void systemConfigQuery(byte operation) {

    }

    @Override
    public void systemConfigSetting(byte operation, byte value) {
    }


    @Override
    public void clockDormancyGet() {

    }

    @Override
    public void clockDormancySet(ClockDormancyBean clockDormancyBean) {

    }
    /**
     * Values 0..6 match the status bytes pushed under sub-command 80. STATUS_IDLE (-1) only marks
     * that there is no status yet.
     */
    public enum HistoryUpdateStatus {
        STATUS_IDLE(-1),
        STATUS_NO_DATA(0),
        STATUS_START(1),
        STATUS_SYNING(2),
        STATUS_UPLOADING(3),
        STATUS_ERROR(4),
        STATUS_SUCCESS(5),
        STATUS_FINISH(6);

        int value;

        HistoryUpdateStatus(int value) {
            this.value = value;
        }

        /**
         * Maps 0..6 to the matching constants and any other value to STATUS_IDLE. For example 6
         * gives STATUS_FINISH, while 7, or a byte 0xFF read as -1, gives STATUS_IDLE.
         */
        static HistoryUpdateStatus value2Status(int value) {
            HistoryUpdateStatus status = STATUS_IDLE;
            switch (value) {
                case 0:
                    status = STATUS_NO_DATA;
                    break;
                case 1:
                    status = STATUS_START;
                    break;
                case 2:
                    status = STATUS_SYNING;
                    break;
                case 3:
                    status = STATUS_UPLOADING;
                    break;
                case 4:
                    status = STATUS_ERROR;
                    break;
                case 5:
                    status = STATUS_SUCCESS;
                    break;
                case 6:
                    status = STATUS_FINISH;
                    break;
            }
            return status;
        }
    }

}
