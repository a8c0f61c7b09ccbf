// Stand-in for the Wi-Fi sleep-aid devices Nox2W (type 12) and NoxSA-W (type 23): TCP port 56789 on this machine, multicast search on 224.0.1.2:60000.
package com.renledex.xiangshui.hosts;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One Wi-Fi device per type, each on its own loopback address (Nox2W 127.0.0.3, NoxSA-W 127.0.0.2),
 * port 56789, as the app reaches it through its cached IP (SP nox2_temp_ip of the device type) or the
 * multicast search. Frames are the app's DataPacket frames: requests are read as the app's request
 * classes write them, answers are written for the app's reply classes (rspCode first). The device
 * keeps what it is told (user, time, light, music, alarms, scene, aroma, Wi-Fi, server, versions) and
 * answers queries (version, work mode, music state, Wi-Fi, update status, settings) from it; after a
 * change of its work mode it posts the work mode (type 1, message 65). Once on a network it reports its
 * firmware version and Wi-Fi MAC to the cloud ({@link #reported}), as the cloud stand-in lists them. What it logs (requests
 * answered; bad requests) it serves as /stdout.log and /stderr.log over HTTP on port 80 of its address.
 * <p>
 * The same device model answers for the BLE Nox2 (11), NoxSA-B (24) and the wake-up light EW201W
 * (30, with its own messages) of {@link BleDevices}; the Nox2W and NoxSA-W themselves answer there too,
 * for their Wi-Fi set-up over BLE.
 * <p>
 * Start: {@link #start()} (both devices and the search reply), {@link #stop()}. {@link #ip(short)}
 * gives the address to cache for a type; {@link #NAME_NOX2W}/{@link #NAME_NOXSAW} the names the
 * search answers to.
 */
public class WifiNoxDevice {

    public static final int PORT = 56789;
    public static final String NAME_NOX2W = "N2W0000000001";
    public static final String NAME_NOXSAW = "SAW0000000001";
    private static final String RUNNING = "wifi.devices.stub.running";
    private static final String REPORTED = "wifi.devices.stub.";

    private static final Map<Short, WifiNoxDevice> sDevices = new LinkedHashMap<>();
    private static MulticastSocket sSearch;

    final short mType;
    final String mIp;
    final String mName;
    private ServerSocket mServer;
    private final List<Socket> mClients = new CopyOnWriteArrayList<>();
    private HttpServer mLogServer;
    final StringBuffer mStdout = new StringBuffer();
    final StringBuffer mStderr = new StringBuffer();

    // ---- state ----
    int mUserId;
    byte mLanguage;
    int mTimeOffset;
    int mTimeZone;
    short mVersion = 80;
    byte mUpdateStatus;
    int mUpdateProgress;
    short mNewVersion;
    final NoxWorkMode mMode = new NoxWorkMode();
    final List<SceneAlarmClock> mAlarms = new ArrayList<>();
    SleepSceneConfig mSceneConfig;
    long mSceneId;
    NoxLight mNightLight;
    NoxLight mPreviewSaved;
    String mTutorialUrl;
    Music.MusicOutputType mOutput = Music.MusicOutputType.BLUETOOTH;
    String mSsid = "";
    String mPassword = "";
    String mSocketHost;
    short mSocketPort;
    String mHttpHost;
    byte[] mButtons = {1, 1, 1};
    final List<AromathrapyTimer> mAromaTimers = new ArrayList<>();
    final List<Music> mGestureAlbums = new ArrayList<>();
    final List<NoxLight> mGestureLights = new ArrayList<>();
    byte[] mDormancy = new byte[5];
    byte[] mEwSleepConfig = new byte[9];
    final Map<Byte, Byte> mSettings = new LinkedHashMap<>();

    WifiNoxDevice(short type, String ip, String name) {
        mType = type;
        mIp = ip;
        mName = name;
        reset();
    }

    // ---------------- start / stop ----------------

    public static synchronized void start() throws Exception {
        if (!sDevices.isEmpty() || "true".equals(System.getProperty(RUNNING))) {
            return;
        }
        for (WifiNoxDevice d : new WifiNoxDevice[]{new WifiNoxDevice((short) 12, "127.0.0.3", NAME_NOX2W),
                new WifiNoxDevice((short) 23, "127.0.0.2", NAME_NOXSAW)}) {
            d.listen();
            sDevices.put(d.mType, d);
        }
        startSearchReply();
        System.setProperty(RUNNING, "true");
    }

    public static synchronized void stop() {
        if (sDevices.isEmpty()) {
            // not started here (another class loader of the run may hold the devices)
            return;
        }
        for (WifiNoxDevice d : sDevices.values()) {
            d.close();
        }
        sDevices.clear();
        if (sSearch != null) {
            sSearch.close();
            sSearch = null;
        }
        System.clearProperty(RUNNING);
    }

    /** The address the app caches (SP nox2_temp_ip) for a Wi-Fi device type, null for other types. */
    public static String ip(short type) {
        return type == 12 ? "127.0.0.3" : type == 23 ? "127.0.0.2" : null;
    }

    /** The device of a Wi-Fi type that {@link BleDevices} offers over BLE: the one on TCP, or one of its own when not started here. */
    static synchronized WifiNoxDevice device(short type) {
        WifiNoxDevice d = sDevices.get(type);
        return d != null ? d : new WifiNoxDevice(type, ip(type), type == 12 ? NAME_NOX2W : NAME_NOXSAW);
    }

    private void listen() throws Exception {
        for (int i = 0; mServer == null; i++) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(mIp, PORT));
                mServer = server;
            } catch (BindException e) {
                server.close();
                // another run on this machine holds the port: wait for it
                if (i >= 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        Thread t = new Thread("wifi-device-" + mType) {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket s = mServer.accept();
                        mClients.add(s);
                        Thread r = new Thread("wifi-device-" + mType + "-client") {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        };
                        r.setDaemon(true);
                        r.start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        t.setDaemon(true);
        t.start();
        log("listening on " + mIp + ":" + PORT);
        mStdout.append("listening on " + mIp + ":" + PORT + "\n");
        try {
            mLogServer = HttpServer.create(new InetSocketAddress(mIp, 80), 0);
            mLogServer.createContext("/", this::serveLog);
            mLogServer.start();
        } catch (IOException e) {
            log("no log files over HTTP on " + mIp + ": " + e);
        }
    }

    private void close() {
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
        if (mLogServer != null) {
            mLogServer.stop(0);
        }
        for (Socket s : mClients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        mClients.clear();
    }

    /** Answers the app's search {"cmd":"search","deviceName":..} for a device of that name, where multicast works. */
    private static void startSearchReply() {
        try {
            final MulticastSocket socket = new MulticastSocket(60000);
            socket.joinGroup(InetAddress.getByName("224.0.1.2"));
            sSearch = socket;
            Thread t = new Thread("wifi-device-search") {
                @Override
                public void run() {
                    byte[] buf = new byte[1024];
                    while (!socket.isClosed()) {
                        try {
                            DatagramPacket p = new DatagramPacket(buf, buf.length);
                            socket.receive(p);
                            JsonObject req = JsonParser.parseString(new String(p.getData(), 0, p.getLength(),
                                    StandardCharsets.UTF_8)).getAsJsonObject();
                            if (!req.has("cmd") || !"search".equals(req.get("cmd").getAsString()) || !req.has("deviceName")) {
                                continue;
                            }
                            String name = req.get("deviceName").getAsString();
                            for (WifiNoxDevice d : devices()) {
                                if (d.mName.equals(name)) {
                                    JsonObject info = new JsonObject();
                                    info.addProperty("ip", d.mIp);
                                    JsonObject rsp = new JsonObject();
                                    rsp.addProperty("ret", 0);
                                    rsp.addProperty("msg", "ok");
                                    rsp.add("info", info);
                                    byte[] out = new Gson().toJson(rsp).getBytes(StandardCharsets.UTF_8);
                                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                                }
                            }
                        } catch (IOException | RuntimeException e) {
                            if (socket.isClosed()) {
                                return;
                            }
                        }
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            log("no multicast search on this machine: " + e);
        }
    }

    private static synchronized List<WifiNoxDevice> devices() {
        return new ArrayList<>(sDevices.values());
    }

    // ---------------- frames ----------------

    private void serve(Socket s) {
        byte[] recv = new byte[0];
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                recv = Arrays.copyOf(recv, recv.length + n);
                System.arraycopy(buf, 0, recv, recv.length - n, n);
                int len;
                while ((len = DataPacket.frameLength(recv, recv.length)) > 0 && len <= recv.length) {
                    byte[] frame = Arrays.copyOf(recv, len);
                    recv = Arrays.copyOfRange(recv, len, recv.length);
                    List<byte[]> answer = answer(frame);
                    synchronized (out) {
                        out.write(answer.get(0));
                        out.flush();
                    }
                    for (int i = 1; i < answer.size(); i++) {
                        post(answer.get(i));
                    }
                }
            }
        } catch (IOException e) {
            // the app closed the link
        } finally {
            mClients.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Answers one request frame: the reply frame (type and message of the request, rspCode first),
     * then a work-mode post (type 1, message 65) when the request changed the work mode.
     */
    List<byte[]> answer(byte[] frame) {
        ByteBuffer f = ByteBuffer.wrap(frame);
        byte type = f.get();
        byte msg = f.get();
        f.getShort();
        final ByteBuffer body = ByteBuffer.allocate(1024);
        List<byte[]> frames = new ArrayList<>();
        synchronized (this) {
            byte[] before = workModeBytes(mMode);
            byte rspCode;
            try {
                rspCode = handle(msg, f, body);
            } catch (RuntimeException e) {
                log("bad request " + msg + ": " + e);
                mStderr.append("bad request " + msg + ": " + e + "\n");
                rspCode = 1;
                body.clear();
            }
            body.flip();
            mStdout.append("request " + type + "/" + msg + " answered " + rspCode + "\n");
            frames.add(frame(type, msg, rspCode, body));
            byte[] after = workModeBytes(mMode);
            if (!Arrays.equals(before, after)) {
                frames.add(frame(DataPacket.PacketHead.TYPE_POST, (byte) (mType == 30 ? 81 : 65), null, ByteBuffer.wrap(after)));
            }
        }
        return frames;
    }

    /** A DataPacket frame; rspCode null for a post. */
    static byte[] frame(byte type, byte msg, final Byte rspCode, final ByteBuffer body) {
        DataPacket p = new DataPacket(type, msg, new DataPacket.BasePacket() {
            @Override
            public ByteBuffer fillBuffer(ByteBuffer buff) {
                if (rspCode != null) {
                    buff.put(rspCode);
                }
                return buff.put(body);
            }
        });
        return Arrays.copyOf(p.buffer.array(), p.buffer.limit());
    }

    /** Sends a post to every linked app. */
    private void post(byte[] frame) {
        for (Socket s : mClients) {
            try {
                OutputStream out = s.getOutputStream();
                synchronized (out) {
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException ignored) {
            }
        }
    }

    // ---------------- requests ----------------

    /** Handles one request body; writes the answer after the rspCode into out, returns the rspCode. */
    byte handle(byte msg, ByteBuffer in, ByteBuffer out) {
        if (mType == 30) {
            Byte rsp = handleEw201(msg, in, out);
            if (rsp != null) {
                return rsp;
            }
        }
        switch (msg & 0xFF) {
            case 16: // user config: user id(4) language(1)
                mUserId = in.getInt();
                mLanguage = in.get();
                break;
            case 17: // version; a download ordered since has been installed by the time the app asks again
                if (mUpdateStatus == 1) {
                    mUpdateStatus = 0;
                    mUpdateProgress = 0;
                    mVersion = mNewVersion;
                    report();
                }
                out.putShort(mVersion);
                break;
            case 19: // factory reset
                reset();
                break;
            case 20: // setting query: operation(1) -> operation value
                byte op = in.get();
                out.put(op).put(mSettings.containsKey(op) ? mSettings.get(op) : 0);
                break;
            case 21: // setting: operation(1) value(1)
                mSettings.put(in.get(), in.get());
                break;
            case 22: // time: timestamp(4) zone(4) flag(1) reserve(4)
                mTimeOffset = in.getInt() - (int) (System.currentTimeMillis() / 1000);
                mTimeZone = in.getInt();
                break;
            case 24: // alarm list: count(1) alarms; none clears the list
                int count = in.get() & 0xFF;
                if (count == 0) {
                    mAlarms.clear();
                }
                for (int i = 0; i < count; i++) {
                    putAlarm(readAlarm(in));
                }
                break;
            case 25: // sleep scene config
                mSceneConfig = readSceneConfig(in);
                break;
            case 35: // server
                readServer(in);
                break;
            case 37: // Wi-Fi: ssid(32) password(64) [server]
                mSsid = readString(in, 32);
                mPassword = readString(in, 64);
                if (in.hasRemaining()) {
                    readServer(in);
                }
                if (!mSsid.isEmpty()) {
                    report();
                }
                break;
            case 38: // night light: 1 brightness r g b w minutes(2)
                in.get();
                mNightLight = new NoxLight();
                mNightLight.brightness = in.get();
                mNightLight.r = in.get();
                mNightLight.g = in.get();
                mNightLight.b = in.get();
                mNightLight.w = in.get();
                int minutes = in.getShort();
                mNightLight.endHour = (byte) (minutes / 60);
                mNightLight.endMinute = (byte) (minutes % 60);
                break;
            case 39: // tutorial address: length(2) UTF-8
                byte[] url = new byte[in.getShort()];
                in.get(url);
                mTutorialUrl = new String(url, StandardCharsets.UTF_8);
                break;
            case 40: // music list: play now(1) music
                boolean play = in.get() == 1;
                mMode.music = NoxWorkMode.parseMusic(in);
                if (play) {
                    mMode.music.musicOpenFlag = 1;
                }
                break;
            case 41: // output type: query (empty) or set(1)
                if (in.hasRemaining()) {
                    mOutput = in.get() == Music.MusicOutputType.WIFI.value ? Music.MusicOutputType.WIFI
                            : Music.MusicOutputType.BLUETOOTH;
                }
                out.put(mOutput.value);
                break;
            case 42: // gesture albums: count(1) music each
                mGestureAlbums.clear();
                for (int i = in.get() & 0xFF; i > 0; i--) {
                    mGestureAlbums.add(NoxWorkMode.parseMusic(in));
                }
                break;
            case 43: // gesture lights: count(1) brightness r g b w each
                mGestureLights.clear();
                for (int i = in.get() & 0xFF; i > 0; i--) {
                    NoxLight l = new NoxLight();
                    l.brightness = in.get();
                    l.r = in.get();
                    l.g = in.get();
                    l.b = in.get();
                    l.w = in.get();
                    mGestureLights.add(l);
                }
                break;
            case 44: // keys: light music aroma
                if (!aroma()) {
                    return 1;
                }
                in.get(mButtons);
                break;
            case 45: // aroma timers: 1 command [count timers | seqid]
                if (!aroma()) {
                    return 1;
                }
                return aromaTimers(in);
            case 46: // server (NoxSA-W)
                if (!aroma()) {
                    return 1;
                }
                readServer(in);
                break;
            case 48: // light: operation(1) brightness(1) mode r g b w
                lightOperation(in);
                break;
            case 49: // music: operation(1) [volume(1) id(2)]
                musicOperation(in);
                break;
            case 50: // alarm: operation(1) [alarm]
                alarmOperation(in);
                break;
            case 51: // sleep aid: operation light music [aroma speed]
                sleepAid(in.get(), in.get(), in.get(), in.hasRemaining() ? in.get() : INoxManager.AromatherapySpeed.STAY.value);
                break;
            case 53: // scene: operation(1) id(8)
                sceneOperation(in.get(), in.getLong());
                break;
            case 54: // light preview: operation exit reboot
                byte operation = in.get();
                byte exit = in.get();
                if (operation == 1) {
                    mPreviewSaved = copy(mMode.light);
                } else if (mPreviewSaved != null && exit == 0) {
                    mMode.light = mPreviewSaved;
                    mPreviewSaved = null;
                } else {
                    mPreviewSaved = null;
                }
                break;
            case 55: // aroma: open | mode << 4, speed
                if (!aroma()) {
                    return 1;
                }
                boolean open = (in.get() & 1) == 1;
                byte speed = in.get();
                mMode.aromatherapySpeed = open ? INoxManager.AromatherapySpeed.fromValue(speed) : INoxManager.AromatherapySpeed.CLOSE;
                break;
            case 56: // one key: open | mode << 4 [speed brightness mode r g b w]
                if (!aroma()) {
                    return 1;
                }
                oneKey(in);
                break;
            case 65: // work mode
                out.put(workModeBytes(mMode));
                break;
            case 66: // music state: music seek(2)
                mMode.music.fillBuffer(out);
                out.putShort(mMode.music.seek);
                break;
            case 67: // Wi-Fi status, 2 connected
                out.put((byte) (mSsid.isEmpty() ? 0 : 2));
                break;
            case 78: // Wi-Fi address "ip:port"
                out.put((mIp + ":" + PORT).getBytes(StandardCharsets.UTF_8));
                break;
            case 81: // firmware update: current(2) new(2) type(1) url
                in.getShort();
                mNewVersion = in.getShort();
                mUpdateStatus = 1;
                mUpdateProgress = 0;
                break;
            case 82: // update status: status progress; each query moves a running download on
                out.put(mUpdateStatus).put((byte) mUpdateProgress);
                if (mUpdateStatus == 1) {
                    mUpdateProgress += 50;
                    if (mUpdateProgress >= 100) {
                        mUpdateStatus = 0;
                        mUpdateProgress = 0;
                        mVersion = mNewVersion;
                        report();
                    }
                }
                break;
            case 96: // hand-off sleep: flag start(2) end(2)
                in.get(mDormancy);
                break;
            case 97:
                out.put(mDormancy);
                break;
            default:
                return 1;
        }
        return 0;
    }

    /** The wake-up light EW201W (30): its own messages; null for those it shares with the Nox2 family. */
    private Byte handleEw201(byte msg, ByteBuffer in, ByteBuffer out) {
        switch (msg & 0xFF) {
            case 21: // setting 0 is the alarm switch
                byte op = in.get();
                byte value = in.get();
                mSettings.put(op, value);
                if (op == 0 && !mAlarms.isEmpty()) {
                    mAlarms.get(0).isOpen = value;
                } else if (op == 1) { // the work mode reports the speaker, PIN, network time and 24 h switches
                    mMode.systemBluetoothSwitch = value;
                } else if (op == 2) {
                    mMode.timeFormat = value;
                } else if (op == 4) {
                    mMode.systemBluetoothPinSwitch = value;
                } else if (op == 5) {
                    mMode.synServerTimeSwitch = value;
                }
                return 0;
            case 23: // the alarm, as SceneAlarmClock.fillBuffer writes it for type 30
                if (mAlarms.isEmpty()) {
                    return 1;
                }
                mAlarms.get(0).fillBuffer(out);
                return 0;
            case 24: // the alarm: seqid(8) open smart window hour minute weekday cycle snooze volume light music(4) 0 time(4)
                SceneAlarmClock a = new SceneAlarmClock();
                a.deviceType = 30;
                a.seqid = in.getLong();
                a.isOpen = in.get();
                a.smartFlag = in.get();
                a.smartOffset = in.get() & 0xFF;
                a.startHour = in.get();
                a.startMinute = in.get();
                a.weekday = in.get() & 0xFF;
                a.cycle = in.get();
                a.lazy = in.get() & 0xFF;
                a.volum = in.get() & 0xFF;
                a.lightIntensity = in.get() & 0xFF;
                a.musicFrom = Music.MusicFrom.LOCAL;
                a.musicFromConfig = new Music.MusicFromConfigLocalOther(in.getInt());
                a.musicSeqid = a.musicFromConfig.id;
                in.get();
                a.updateTimeStamp = in.getInt();
                mAlarms.clear();
                mAlarms.add(a);
                return 0;
            case 25: // sleep-aid config: music flag, id(2), volume, brightness, r g b w
            case 32:
                if ((msg & 0xFF) == 25) {
                    in.get(mEwSleepConfig);
                } else {
                    out.put(mEwSleepConfig);
                }
                return 0;
            case 33: // Wi-Fi: ssid(32) password(64)
                mSsid = readString(in, 32);
                mPassword = readString(in, 64);
                return 0;
            case 37: // Wi-Fi MAC
                out.put(mac());
                return 0;
            case 38: // Wi-Fi status, 2 connected
                out.put((byte) (mSsid.isEmpty() ? 0 : 2));
                return 0;
            case 48: // light: op brightness colour code | op 2 brightness mode r g b w | op custom brightness r g b w
            case 51:
                ew201Light(msg, in);
                return 0;
            case 50: // alarm preview: 1 on, 0 off [alarm]
                mMode.alarmStatus = (byte) (in.get() == 1 ? 3 : 0);
                return 0;
            case 52: // alarm: 1 ring, 0 stop
                mMode.alarmStatus = (byte) (in.get() == 1 ? 2 : 0);
                return 0;
            case 53: // scene: op seqid(8) (stop) | 0 op music id(2) [volume] light 0xff loop
                if (in.remaining() == 9) {
                    return null;
                }
                in.get();
                if (in.get() != 1) {
                    sleepAid((byte) 5, (byte) 0, (byte) 0, INoxManager.AromatherapySpeed.STAY.value);
                    return 0;
                }
                int id = in.getShort() & 0xFFFF;
                if (in.remaining() > 3) {
                    mMode.music.voloume = in.get();
                }
                byte light = in.get();
                mMode.music.musicFromConfig = new Music.MusicFromConfigLocalOther(id);
                sleepAid((byte) 0, (byte) (light == 0 ? 0 : 1), (byte) 1, INoxManager.AromatherapySpeed.STAY.value);
                return 0;
            case 81: // work mode
                out.put(workModeBytes(mMode));
                return 0;
            default:
                return null;
        }
    }

    private void ew201Light(byte msg, ByteBuffer in) {
        NoxLight light = mMode.light;
        if (in.remaining() == 3) {
            byte op = in.get();
            light.brightness = in.get();
            light.colorCode = NoxLight.ColorCode.fromValue(in.get());
            light.ctrlMode = INoxManager.SleepAidCtrlMode.COMMON;
            light.lightFlag = (byte) (op == 0 ? 0 : 1);
            return;
        }
        in.mark();
        byte op = in.get();
        if (op == 2 && msg == 48) {
            in.reset();
            lightOperation(in);
            return;
        }
        byte custom = in.get();
        light.brightness = in.get();
        light.r = in.get();
        light.g = in.get();
        light.b = in.get();
        light.w = in.get();
        light.ctrlMode = msg == 51 ? (custom == 1 ? INoxManager.SleepAidCtrlMode.SLEEPAID
                : INoxManager.SleepAidCtrlMode.PRE_SLEEPAID) : INoxManager.SleepAidCtrlMode.COMMON;
        light.lightFlag = (byte) (op == 0 ? 0 : 1);
    }

    private byte[] mac() {
        return new byte[]{(byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0, 1, (byte) mType};
    }

    /**
     * What the device tells the cloud once it is on a network (Wi-Fi joined, firmware installed): its
     * firmware version ("0.80") and its Wi-Fi MAC as the app writes one ("c0ffee00010c"). Kept in system
     * properties: the cloud stand-in may run in another test sandbox (class loader) than this device.
     */
    private void report() {
        StringBuilder mac = new StringBuilder();
        for (byte b : mac()) {
            mac.append(String.format("%02x", b & 0xFF));
        }
        System.setProperty(REPORTED + "version." + mName, NoxCloudSocket.format(mVersion));
        System.setProperty(REPORTED + "mac." + mName, mac.toString());
    }

    /** The firmware version ("version") or Wi-Fi MAC ("mac") the device of that id last reported to the cloud; null before. */
    static String reported(String what, String id) {
        return System.getProperty(REPORTED + what + "." + id);
    }

    /** NoxSA-W and NoxSA-B are aroma lamps. */
    private boolean aroma() {
        return mType == 23 || mType == 24;
    }

    private void reset() {
        mAlarms.clear();
        mSceneConfig = null;
        mSceneId = 0;
        mNightLight = null;
        mTutorialUrl = null;
        mOutput = Music.MusicOutputType.BLUETOOTH;
        mSsid = "";
        mPassword = "";
        mAromaTimers.clear();
        mGestureAlbums.clear();
        mGestureLights.clear();
        mSettings.clear();
        mDormancy = new byte[5];
        mEwSleepConfig = new byte[9];
        mMode.deviceType = mType;
        mMode.sleepAidStatus = 0;
        mMode.sleepAidLeave = 0;
        mMode.alarmStatus = 0;
        mMode.light = new NoxLight();
        mMode.light.brightness = 50;
        mMode.light.lightMode = 1;
        mMode.light.w = (byte) 255;
        mMode.light.colorCode = NoxLight.ColorCode.WARM_WHITE;
        mMode.music = new Music();
        mMode.music.musicType = Music.MusicType.SCENE;
        mMode.music.musicFrom = Music.MusicFrom.LOCAL;
        mMode.music.musicFromConfig = new Music.MusicFromConfigLocalOther(0);
        mMode.music.voloume = 8;
        mMode.aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
        mMode.timeFormat = 1;
    }

    private void lightOperation(ByteBuffer in) {
        byte op = in.get();
        byte brightness = in.get();
        NoxLight light = mMode.light;
        if (op == 0) {
            light.lightFlag = 0;
            return;
        }
        light.brightness = brightness;
        if (op == 2) {
            return;
        }
        light.lightMode = in.get();
        light.r = in.get();
        light.g = in.get();
        light.b = in.get();
        light.w = in.get();
        if (op == 1) {
            light.lightFlag = 1;
        }
    }

    private void musicOperation(ByteBuffer in) {
        byte op = in.get();
        Music music = mMode.music;
        if (in.remaining() >= 3) {
            music.voloume = in.get();
            int id = in.getShort() & 0xFFFF;
            if (op == 1 && id != 0) {
                if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
                    ((Music.MusicFromConfigAlbum) music.musicFromConfig).setCurMusicId(id);
                } else {
                    music.musicFromConfig = new Music.MusicFromConfigLocalOther(id);
                }
            }
        }
        if (op == 1) {
            music.musicOpenFlag = 1;
        } else if (op == 0 || op == 2) {
            music.musicOpenFlag = 0;
        }
    }

    private void alarmOperation(ByteBuffer in) {
        byte op = in.get();
        SceneAlarmClock alarm = in.hasRemaining() ? readAlarm(in) : null;
        switch (op & 0xFF) {
            case 1:
                mMode.alarmStatus = 2;
                break;
            case 0:
            case 4:
                mMode.alarmStatus = 0;
                break;
            case 3:
                mMode.alarmStatus = 3;
                break;
            case 0xE5:
                if (alarm != null) {
                    mAlarms.remove(find(alarm.seqid));
                }
                break;
            case 0xE6:
            case 0xE7:
                SceneAlarmClock kept = alarm == null ? null : find(alarm.seqid);
                if (kept != null) {
                    kept.isOpen = op == (byte) 0xE7 ? 1 : 0;
                }
                break;
            default:
                break;
        }
    }

    private void sleepAid(byte op, byte light, byte music, byte speed) {
        if (op == 0 || op == 4) {
            mMode.sleepAidStatus = 1;
            mMode.light.lightFlag = light;
            mMode.music.musicOpenFlag = music;
            if (speed != INoxManager.AromatherapySpeed.STAY.value && aroma()) {
                mMode.aromatherapySpeed = INoxManager.AromatherapySpeed.fromValue(speed);
            }
        } else if (op == 3) {
            mMode.light.lightFlag = 0;
            mMode.music.musicOpenFlag = 0;
        } else {
            mMode.sleepAidStatus = 0;
            mMode.light.lightFlag = 0;
            mMode.music.musicOpenFlag = 0;
            if (aroma()) {
                mMode.aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
            }
        }
    }

    /** Scene start runs the sleep scene config; stop, pause, resume, delete as the app asks. */
    private void sceneOperation(byte op, long sceneId) {
        switch (op & 0xFF) {
            case 1:
                mSceneId = sceneId;
                SleepSceneConfig c = mSceneConfig;
                if (c != null) {
                    if (c.light != null) {
                        mMode.light = copy(c.light);
                        mMode.light.lightMode = 1;
                    }
                    if (c.music != null) {
                        mMode.music = c.music;
                    }
                    if (aroma() && c.aromatherapySpeed != null) {
                        mMode.aromatherapySpeed = c.aromatherapySpeed;
                    }
                }
                mMode.sleepAidStatus = 1;
                break;
            case 0:
            case 0xE5:
                if (sceneId == mSceneId) {
                    mSceneId = 0;
                    sleepAid((byte) 5, (byte) 0, (byte) 0, INoxManager.AromatherapySpeed.CLOSE.value);
                }
                if ((op & 0xFF) == 0xE5) {
                    mSceneConfig = null;
                }
                break;
            case 3:
                sleepAid((byte) 3, (byte) 0, (byte) 0, INoxManager.AromatherapySpeed.STAY.value);
                break;
            case 4:
                sleepAid((byte) 4, (byte) 1, (byte) 1, INoxManager.AromatherapySpeed.STAY.value);
                break;
            default:
                break;
        }
    }

    private void oneKey(ByteBuffer in) {
        boolean open = (in.get() & 1) == 1;
        if (!open) {
            mMode.light.lightFlag = 0;
            mMode.aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
            return;
        }
        if (in.remaining() >= 7) {
            mMode.aromatherapySpeed = INoxManager.AromatherapySpeed.fromValue(in.get());
            mMode.light.brightness = in.get();
            mMode.light.lightMode = in.get();
            mMode.light.r = in.get();
            mMode.light.g = in.get();
            mMode.light.b = in.get();
            mMode.light.w = in.get();
        }
        mMode.light.lightFlag = 1;
    }

    private byte aromaTimers(ByteBuffer in) {
        in.get();
        byte cmd = in.get();
        if (cmd == INoxManager.AromatherapyTimeCmd.ADD_LIST.value || cmd == INoxManager.AromatherapyTimeCmd.UPDATE_LIST.value) {
            for (int i = in.get() & 0xFF; i > 0; i--) {
                AromathrapyTimer t = new AromathrapyTimer();
                t.seqId = in.getLong();
                t.enable = in.get();
                t.startHour = in.get();
                t.startMin = in.get();
                t.week = in.get();
                t.countMin = in.getShort();
                t.aromatherapySpeed = INoxManager.AromatherapySpeed.fromValue(in.get());
                AromathrapyTimer old = findTimer(t.seqId);
                if (old != null) {
                    old.copy(t);
                } else {
                    mAromaTimers.add(t);
                }
            }
            return 0;
        }
        AromathrapyTimer t = findTimer(in.getLong());
        if (t == null) {
            return 1;
        }
        if (cmd == INoxManager.AromatherapyTimeCmd.DELETE_ONE.value) {
            mAromaTimers.remove(t);
        } else {
            t.enable = (byte) (cmd == INoxManager.AromatherapyTimeCmd.ENABLE_ONE.value ? 1 : 0);
        }
        return 0;
    }

    private AromathrapyTimer findTimer(long seqId) {
        for (AromathrapyTimer t : mAromaTimers) {
            if (t.seqId == seqId) {
                return t;
            }
        }
        return null;
    }

    // ---------------- bodies ----------------

    private SceneAlarmClock readAlarm(ByteBuffer in) {
        return readAlarm(in, mType);
    }

    /** An alarm as SceneAlarmClock.fillBuffer writes it for a device type other than 30. */
    static SceneAlarmClock readAlarm(ByteBuffer in, short type) {
        SceneAlarmClock a = new SceneAlarmClock();
        a.deviceType = type;
        a.seqid = in.getLong();
        a.isOpen = in.get();
        a.smartFlag = in.get();
        a.smartOffset = in.get() & 0xFF;
        a.startHour = in.get();
        a.startMinute = in.get();
        a.weekday = in.get() & 0xFF;
        a.cycle = in.get();
        a.lazy = in.get() & 0xFF;
        a.volum = in.get() & 0xFF;
        a.lightIntensity = in.get() & 0xFF;
        if (type == 23 || type == 24) {
            a.aromatherapySpeed = INoxManager.AromatherapySpeed.fromValue(in.get());
        }
        a.oscillatorFlag = in.get();
        Music m = new Music();
        m.musicFrom = Music.MusicFrom.value2From(in.get());
        m.musicFromConfig = m.getMusicFromConfig(in.getInt());
        if (m.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            Music.MusicFromConfigAlbum album = (Music.MusicFromConfigAlbum) m.musicFromConfig;
            album.curPosition = in.getShort();
            album.playMode = in.get() == 1 ? Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE
                    : Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE;
            album.setCurMusicId(in.getInt());
        }
        a.musicFrom = m.musicFrom;
        a.musicFromConfig = m.musicFromConfig;
        a.musicSeqid = m.musicFromConfig.id;
        in.get();
        a.updateTimeStamp = in.getInt();
        return a;
    }

    private void putAlarm(SceneAlarmClock alarm) {
        SceneAlarmClock old = find(alarm.seqid);
        if (old != null) {
            mAlarms.set(mAlarms.indexOf(old), alarm);
        } else {
            mAlarms.add(alarm);
        }
    }

    private SceneAlarmClock find(long seqid) {
        for (SceneAlarmClock a : mAlarms) {
            if (a.seqid == seqid) {
                return a;
            }
        }
        return null;
    }

    /** SleepSceneConfig.fillBuffer: light flag brightness r g b w, music, aroma smart minutes. */
    static SleepSceneConfig readSceneConfig(ByteBuffer in) {
        SleepSceneConfig c = new SleepSceneConfig();
        c.light = new NoxLight();
        c.light.lightFlag = in.get();
        c.light.brightness = in.get();
        c.light.r = in.get();
        c.light.g = in.get();
        c.light.b = in.get();
        c.light.w = in.get();
        c.music = NoxWorkMode.parseMusic(in);
        if (in.remaining() >= 3) {
            c.aromatherapySpeed = INoxManager.AromatherapySpeed.fromValue(in.get());
            c.sleepAidSmartFlag = in.get();
            c.sleepAidCountTime = in.get();
        }
        return c;
    }

    /** 1 net type socket host(32) port(2) http host(64) */
    private void readServer(ByteBuffer in) {
        in.get();
        in.get();
        mSocketHost = readString(in, 32);
        mSocketPort = in.getShort();
        mHttpHost = readString(in, 64);
    }

    private static String readString(ByteBuffer in, int len) {
        byte[] b = new byte[len];
        in.get(b);
        int end = 0;
        while (end < len && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, StandardCharsets.UTF_8);
    }

    /** The work mode as NoxWorkMode.parseWorkmode reads it. */
    static byte[] workModeBytes(NoxWorkMode m) {
        ByteBuffer b = ByteBuffer.allocate(256);
        b.put(m.sleepAidStatus).put(m.sleepAidLeave).put(m.alarmStatus);
        NoxLight l = m.light;
        b.put(l.lightFlag).put(l.brightness).put(l.ctrlMode == null ? 0 : l.ctrlMode.value)
                .put((byte) NoxLight.ColorCode.fromColorToCode(l.colorCode)).put(l.lightMode)
                .put(l.r).put(l.g).put(l.b).put(l.w);
        m.music.fillBuffer(b);
        b.put(m.aromatherapySpeed == null ? 0 : m.aromatherapySpeed.value).put(m.isShengguangAlbum)
                .put(m.systemBluetoothSwitch).put(m.systemBluetoothPinSwitch).put(m.synServerTimeSwitch).put(m.timeFormat);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static NoxLight copy(NoxLight l) {
        NoxLight c = new NoxLight();
        c.lightFlag = l.lightFlag;
        c.brightness = l.brightness;
        c.r = l.r;
        c.g = l.g;
        c.b = l.b;
        c.w = l.w;
        c.lightMode = l.lightMode;
        c.ctrlMode = l.ctrlMode;
        c.colorCode = l.colorCode;
        return c;
    }

    /** GET /stdout.log or /stderr.log: what the device has logged, in the GBK the app reads. */
    private void serveLog(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        StringBuffer log = "/stdout.log".equals(path) ? mStdout : "/stderr.log".equals(path) ? mStderr : null;
        byte[] out = log == null ? new byte[0] : log.toString().getBytes("GBK");
        ex.sendResponseHeaders(log == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static void log(String s) {
        System.out.println("[wifi-device] " + s);
    }
}
