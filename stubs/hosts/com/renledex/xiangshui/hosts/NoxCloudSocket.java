// Stand-in for the vendor's cloud socket (SOCKET_ADRESS:SOCKET_PORT, ccc.vendor-b.example:9010 in environment 3) and the Nox1 (type 2) behind it.
package com.renledex.xiangshui.hosts;

import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.socket.SocketFrame;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A plain relay, not the real device server: the app's SocketFrame frames over TCP. It accepts the
 * login (512), keeps one Nox1 per device id (every named device counts as online) with the state the app's commands give it (light,
 * music, sleep aid, scene and its config, alarms, night light, collect status of the monitor
 * device), acks each command post (kind 3, with the sub-command) and answers the queries (work mode
 * 1044, online 1025, collect status 1026, power 1027, alarms 820) from that state. Like the server,
 * it posts the Nox's work mode after a change, the monitor's real-time data (1280, once a second)
 * while the app views it and the monitor collects, the collect status after start/stop, and the
 * firmware progress (256/33) and online notices (1025) of an upgrade. The cloud HTTP stand-in reads
 * the firmware version each Nox reports ({@link #version}) for its device list.
 * <p>
 * Start: {@link #start()} ({@link #PORT} on 127.0.0.1; the run maps the socket host name to this
 * machine), {@link #stop()}.
 */
public class NoxCloudSocket {

    public static final int PORT = 9010;
    private static final String RUNNING = "nox.socket.stub.running";
    private static final String VERSION = "nox.socket.stub.version.";

    private static ServerSocket sServer;
    private static ScheduledExecutorService sTimer;
    private static int sChannels;
    private static final Map<String, Nox> sNoxes = new HashMap<>();
    private static final List<Session> sSessions = new CopyOnWriteArrayList<>();

    /** One Nox1 and its monitor device. */
    static class Nox {
        final String id;
        final NoxWorkMode mode = new NoxWorkMode();
        final List<SceneAlarmClock> alarms = new ArrayList<>();
        final List<SleepSceneConfig> configs = new ArrayList<>();
        NoxLight nightLight;
        long sceneId;
        short version = 100;
        byte power = 90;
        String monitorId = "";
        short monitorType;
        byte collecting;
        final Map<Short, byte[]> settings = new HashMap<>();

        Nox(String id) {
            this.id = id;
            mode.deviceType = 2;
            mode.light = new NoxLight();
            mode.light.brightness = 50;
            mode.light.lightMode = 1;
            mode.light.w = (byte) 255;
            mode.music = new Music();
            mode.music.musicType = Music.MusicType.SCENE;
            mode.music.musicFrom = Music.MusicFrom.LOCAL;
            mode.music.musicFromConfig = new Music.MusicFromConfigLocalOther(0);
            mode.music.voloume = 8;
            mode.timeFormat = 1;
        }
    }

    /** One app link, after login. */
    static class Session {
        final Socket socket;
        final OutputStream out;
        int userId;
        int channel;
        Nox nox;
        boolean viewing;
        short viewType;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(byte kind, short msgType, short status, short deviceType, byte[] content) {
            SocketFrame f = new SocketFrame(kind, msgType, deviceType, content);
            f.setMsgStatus(status);
            f.setGallery(channel);
            ByteBuffer b = f.toByteBuffer();
            try {
                synchronized (out) {
                    out.write(b.array(), 0, b.limit());
                    out.flush();
                }
            } catch (IOException ignored) {
            }
        }
    }

    // ---------------- start / stop ----------------

    public static synchronized void start() throws Exception {
        if (sServer != null || "true".equals(System.getProperty(RUNNING))) {
            return;
        }
        ServerSocket server = null;
        for (int i = 0; server == null; i++) {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            try {
                s.bind(new InetSocketAddress("127.0.0.1", PORT));
                server = s;
            } catch (BindException e) {
                s.close();
                // another run on this machine holds the port: wait for it
                if (i >= 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        sServer = server;
        sTimer = Executors.newSingleThreadScheduledExecutor();
        sTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                realTimeData();
            }
        }, 1, 1, TimeUnit.SECONDS);
        final ServerSocket accepting = server;
        Thread t = new Thread("nox-socket") {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket s = accepting.accept();
                        Thread r = new Thread("nox-socket-client") {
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
        System.setProperty(RUNNING, "true");
        log("listening on 127.0.0.1:" + PORT);
    }

    public static synchronized void stop() {
        if (sServer == null) {
            return;
        }
        try {
            sServer.close();
        } catch (IOException ignored) {
        }
        sServer = null;
        sTimer.shutdownNow();
        for (Session s : sSessions) {
            try {
                s.socket.close();
            } catch (IOException ignored) {
            }
        }
        sSessions.clear();
        synchronized (sNoxes) {
            sNoxes.clear();
        }
        System.clearProperty(RUNNING);
    }

    // ---------------- frames ----------------

    private static void serve(Socket socket) {
        Session session = null;
        try {
            session = new Session(socket);
            sSessions.add(session);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] head = new byte[SocketFrame.HEAD_LEN];
                in.readFully(head);
                int len = ByteBuffer.wrap(head).getInt();
                byte[] frame = Arrays.copyOf(head, SocketFrame.HEAD_LEN + len);
                in.readFully(frame, SocketFrame.HEAD_LEN, len);
                SocketFrame f = SocketFrame.parse(frame);
                try {
                    if (f.getKind() == SocketFrame.KIND_REQUEST) {
                        request(session, f);
                    } else if (f.getKind() == SocketFrame.KIND_POST) {
                        post(session, f);
                    }
                } catch (RuntimeException e) {
                    log("bad frame " + f + ": " + e);
                    session.send(f.getKind() == SocketFrame.KIND_POST ? SocketFrame.KIND_ACK : SocketFrame.KIND_RESPONSE,
                            f.getMsgType(), (short) 1, f.getDeviceType(), f.getKind() == SocketFrame.KIND_POST
                                    ? Arrays.copyOf(f.getMsgContent(), 2) : null);
                }
            }
        } catch (IOException e) {
            // the app closed the link
        } finally {
            if (session != null) {
                sSessions.remove(session);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Nox nox(String id) {
        synchronized (sNoxes) {
            Nox n = sNoxes.get(id);
            if (n == null) {
                n = new Nox(id);
                sNoxes.put(id, n);
            }
            return n;
        }
    }

    /**
     * The firmware version ("1.00") the Nox1 of that id reports to the cloud. Kept in a system property:
     * the cloud stand-in may run in another test sandbox (class loader) than the socket that upgraded it.
     */
    static String version(String id) {
        return System.getProperty(VERSION + id, format(new Nox(id).version));
    }

    /** A firmware version in hundredths (120) as the cloud lists it ("1.20"). */
    static String format(short version) {
        return String.format(Locale.US, "%d.%02d", version / 100, version % 100);
    }

    private static String id(ByteBuffer b) {
        byte[] id = new byte[14];
        b.get(id);
        int end = 0;
        while (end < 14 && id[end] != 0) {
            end++;
        }
        return new String(id, 0, end, StandardCharsets.UTF_8);
    }

    private static byte[] id14(String id) {
        return Arrays.copyOf(id.getBytes(StandardCharsets.UTF_8), 14);
    }

    /** A request (kind 0) gets a response (kind 1) of the same type. */
    private static void request(Session s, SocketFrame f) {
        ByteBuffer in = ByteBuffer.wrap(f.getMsgContent());
        short type = f.getMsgType();
        if (type == 512) { // login: user id(4) device id(14) device type(2)
            s.userId = in.getInt();
            s.nox = nox(id(in));
            synchronized (NoxCloudSocket.class) {
                s.channel = ++sChannels;
            }
            s.send(SocketFrame.KIND_RESPONSE, type, (short) (s.userId > 0 ? 0 : 1), f.getDeviceType(), null);
            return;
        }
        Nox nox = s.nox;
        if (nox == null) {
            s.send(SocketFrame.KIND_RESPONSE, type, (short) 1, f.getDeviceType(), null);
            return;
        }
        ByteBuffer out = ByteBuffer.allocate(1024);
        boolean changed;
        synchronized (nox) {
            byte[] before = WifiNoxDevice.workModeBytes(nox.mode);
            answer(nox, type, f.getDeviceType(), in, out);
            changed = !Arrays.equals(before, WifiNoxDevice.workModeBytes(nox.mode));
        }
        s.send(SocketFrame.KIND_RESPONSE, type, (short) 0, f.getDeviceType(), Arrays.copyOf(out.array(), out.position()));
        if (changed) {
            postWorkMode(nox);
        }
    }

    private static void answer(Nox nox, short type, short deviceType, ByteBuffer in, ByteBuffer out) {
        switch (type) {
            case 1044: // work mode, after 2 bytes
                out.putShort((short) 0).put(WifiNoxDevice.workModeBytes(nox.mode));
                break;
            case 1025: { // online: id(14) type(2) -> 2 id type state; id alone -> 2 id power
                String id = id(in);
                out.putShort((short) 0).put(id14(id));
                if (in.remaining() >= 2) {
                    out.putShort(in.getShort()).put((byte) (id.isEmpty() ? 0 : 1));
                } else {
                    out.put(nox.power);
                }
                break;
            }
            case 1026: // collect status: 2 id short status
                out.putShort((short) 0).put(id14(id(in))).putShort(nox.monitorType).put(nox.collecting);
                break;
            case 1027: // power: 2 id 1 power
                out.putShort((short) 0).put(id14(nox.monitorId)).put((byte) 0).put(nox.power);
                break;
            case 819: { // alarms: count(1) alarms of the Nox
                int count = in.get() & 0xFF;
                for (int i = 0; i < count; i++) {
                    SceneAlarmClock a = WifiNoxDevice.readAlarm(in, (short) 2);
                    SceneAlarmClock old = findAlarm(nox, a.seqid);
                    if (old != null) {
                        nox.alarms.set(nox.alarms.indexOf(old), a);
                    } else {
                        nox.alarms.add(a);
                    }
                }
                break;
            }
            case 820: // alarm list: count, each seqid(4) 12 bytes music id(2) time(4)
                out.put((byte) nox.alarms.size());
                for (SceneAlarmClock a : nox.alarms) {
                    out.putInt((int) a.seqid).put((byte) a.isOpen).put((byte) a.smartFlag).put((byte) a.smartOffset)
                            .put((byte) a.startHour).put((byte) a.startMinute).put((byte) a.weekday).put((byte) a.cycle)
                            .put((byte) a.lazy).put((byte) a.volum).put((byte) a.lightIntensity)
                            .put((byte) a.oscillatorFlag).put(a.musicFrom == null ? 0 : a.musicFrom.value)
                            .putShort((short) a.musicSeqid).putInt(a.updateTimeStamp);
                }
                break;
            case 813: // night light: flag brightness r g b w start(2) minutes(2)
                NoxLight l = new NoxLight();
                l.lightFlag = in.get();
                l.brightness = in.get();
                l.r = in.get();
                l.g = in.get();
                l.b = in.get();
                l.w = in.get();
                l.startHour = in.get();
                l.startMinute = in.get();
                int end = l.startHour * 60 + l.startMinute + in.getShort();
                l.endHour = (byte) (end / 60 % 24);
                l.endMinute = (byte) (end % 60);
                nox.nightLight = l;
                break;
            case 815: // music list: play now(1) music
                boolean play = in.get() == 1;
                nox.mode.music = NoxWorkMode.parseMusic(in);
                if (play) {
                    nox.mode.music.musicOpenFlag = 1;
                }
                break;
            case 817: { // scene configs: count, each SleepSceneConfig
                nox.configs.clear();
                for (int i = in.get() & 0xFF; i > 0; i--) {
                    nox.configs.add(WifiNoxDevice.readSceneConfig(in));
                }
                break;
            }
            case 802: // auto start of a RestOn: id type flag hour minute weekday
            case 770: // of a sleep dot: id hour minute minutes(2) weekday
                String monitor = id(in);
                nox.monitorId = monitor;
                nox.monitorType = type == 802 ? in.getShort() : deviceType;
                nox.settings.put(type, f(in));
                break;
            default: // other settings (806 clock sleep, 804 day mode, 514 version): kept as sent
                nox.settings.put(type, f(in));
                break;
        }
    }

    private static byte[] f(ByteBuffer in) {
        byte[] b = new byte[in.remaining()];
        in.get(b);
        return b;
    }

    /** A post (kind 2, 256, sub-command first) gets an ack (kind 3) that starts with the sub-command. */
    private static void post(Session s, SocketFrame f) {
        ByteBuffer in = ByteBuffer.wrap(f.getMsgContent());
        short sub = in.getShort();
        Nox nox = s.nox;
        if (nox == null) {
            s.send(SocketFrame.KIND_ACK, f.getMsgType(), (short) 1, f.getDeviceType(), ByteBuffer.allocate(2).putShort(sub).array());
            return;
        }
        ByteBuffer ack = ByteBuffer.allocate(64);
        ack.putShort(sub);
        boolean changed;
        boolean collect = false;
        synchronized (nox) {
            byte[] before = WifiNoxDevice.workModeBytes(nox.mode);
            byte collecting = nox.collecting;
            command(s, nox, sub, in, ack);
            changed = !Arrays.equals(before, WifiNoxDevice.workModeBytes(nox.mode));
            collect = collecting != nox.collecting;
        }
        s.send(SocketFrame.KIND_ACK, f.getMsgType(), (short) 0, f.getDeviceType(), Arrays.copyOf(ack.array(), ack.position()));
        if (changed) {
            postWorkMode(nox);
        }
        if (collect) {
            ByteBuffer b = ByteBuffer.allocate(17);
            b.put(id14(nox.monitorId)).putShort(nox.monitorType).put(nox.collecting);
            postAll(nox, (short) 1026, nox.monitorType, b.array());
        }
    }

    private static void command(Session s, Nox nox, short sub, ByteBuffer in, ByteBuffer ack) {
        NoxWorkMode m = nox.mode;
        switch (sub) {
            case 7: // view real-time data: id type
            case 8: // stop viewing
                id(in);
                s.viewType = in.getShort();
                s.viewing = sub == 7;
                break;
            case 9: // collect start: id type user time
            case 10: // collect stop
                nox.monitorId = id(in);
                if (in.remaining() >= 10) {
                    nox.monitorType = in.getShort();
                }
                nox.collecting = (byte) (sub == 9 ? 1 : 0);
                break;
            case 32: { // firmware: id type app status version
                String id = id(in);
                short type = in.getShort();
                in.get();
                upgrade(nox, id, type, in.getShort());
                break;
            }
            case 55: // sleep aid: control light music
                sleepAid(nox, in.get(), in.get(), in.get());
                break;
            case 56: // preview
            case 57: // preview end
                break;
            case 58: // colour: r g b w
                m.light.r = in.get();
                m.light.g = in.get();
                m.light.b = in.get();
                m.light.w = in.get();
                break;
            case 81: { // scene: operation seqid(8) ff ff ff 00 light flag ff
                byte op = in.get();
                long sceneId = in.getLong();
                scene(nox, op, sceneId);
                break;
            }
            case 82: { // light: control | mode << 4, brightness, mode r g b w
                byte op = in.get();
                int ctl = op & 0x0F;
                if (ctl == 0) {
                    m.light.lightFlag = 0;
                }
                if (in.hasRemaining()) {
                    m.light.brightness = in.get();
                    if (ctl != 2) {
                        m.light.lightMode = in.get();
                        m.light.r = in.get();
                        m.light.g = in.get();
                        m.light.b = in.get();
                        m.light.w = in.get();
                    }
                }
                if (ctl == 1) {
                    m.light.lightFlag = 1;
                }
                break;
            }
            case 83: { // alarm: operation seqid(8)
                byte op = in.get();
                long seqid = in.getLong();
                if (op == 1) {
                    m.alarmStatus = 2;
                } else if (op == 0 || op == 4) {
                    m.alarmStatus = 0;
                } else if (op == 3) {
                    m.alarmStatus = 3;
                } else {
                    SceneAlarmClock a = findAlarm(nox, seqid);
                    if (a != null && op == (byte) 0xE5) {
                        nox.alarms.remove(a);
                    } else if (a != null) {
                        a.isOpen = op == (byte) 0xE7 ? 1 : 0;
                    }
                }
                break;
            }
            case 84: { // music: control | source << 4 [volume music]
                int ctl = in.get() & 0x0F;
                if (in.hasRemaining()) {
                    byte volume = in.get();
                    m.music = NoxWorkMode.parseMusic(in);
                    if (volume != (byte) 0xFF) {
                        m.music.voloume = volume;
                    }
                }
                m.music.musicOpenFlag = (byte) (ctl == 1 || ctl == 3 && m.music.musicOpenFlag == 1 ? 1 : 0);
                break;
            }
            case 68: { // music download (1) / delete (2): id type music type flag
                String noxId = id(in);
                short type = in.getShort();
                in.get();
                byte flag = in.get();
                ack.put(id14(noxId)).putShort(type).put(flag).put((byte) 100);
                break;
            }
            default: // 0 user online, 15/16 raw data, 48 light intensity, 66 network, 67 environment upload
                nox.settings.put(sub, f(in));
                break;
        }
    }

    private static void sleepAid(Nox nox, byte op, byte light, byte music) {
        NoxWorkMode m = nox.mode;
        if (op == 0 || op == 4) {
            m.sleepAidStatus = 1;
            m.light.lightFlag = light;
            m.music.musicOpenFlag = music;
        } else if (op == 3) {
            m.light.lightFlag = 0;
            m.music.musicOpenFlag = 0;
        } else {
            m.sleepAidStatus = 0;
            m.light.lightFlag = 0;
            m.music.musicOpenFlag = 0;
        }
    }

    /** Scene start runs the first sleep config; stop, pause, resume, delete as asked. */
    private static void scene(Nox nox, byte op, long sceneId) {
        switch (op & 0xFF) {
            case 1:
                nox.sceneId = sceneId;
                if (!nox.configs.isEmpty()) {
                    SleepSceneConfig c = nox.configs.get(0);
                    nox.mode.light.lightFlag = c.light.lightFlag;
                    nox.mode.light.brightness = c.light.brightness;
                    nox.mode.light.r = c.light.r;
                    nox.mode.light.g = c.light.g;
                    nox.mode.light.b = c.light.b;
                    nox.mode.light.w = c.light.w;
                    nox.mode.music = c.music;
                }
                nox.mode.sleepAidStatus = 1;
                break;
            case 0:
            case 0xE5:
                if (sceneId == nox.sceneId) {
                    nox.sceneId = 0;
                    sleepAid(nox, (byte) 5, (byte) 0, (byte) 0);
                }
                break;
            case 3:
                sleepAid(nox, (byte) 3, (byte) 0, (byte) 0);
                break;
            case 4:
                sleepAid(nox, (byte) 4, (byte) 1, (byte) 1);
                break;
            default:
                break;
        }
    }

    /** Progress notices 256/33 (sub id type status progress), then the device is back online. */
    private static void upgrade(final Nox nox, final String id, final short type, final short version) {
        final ScheduledExecutorService timer = sTimer;
        for (int i = 1; i <= 4; i++) {
            final int progress = i * 25;
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    // the firmware is written at 100: the Nox reports the new version from then on,
                    // also in an online notice that comes before the reboot's own
                    if (progress == 100 && type == 2) {
                        nox.version = version;
                        System.setProperty(VERSION + id, format(version));
                    }
                    ByteBuffer b = ByteBuffer.allocate(20);
                    b.putShort((short) 33).put(id14(id)).putShort(type).put((byte) (progress < 100 ? 1 : 2)).put((byte) progress);
                    postAll(nox, (short) 256, type, b.array());
                }
            }, i * 300L, TimeUnit.MILLISECONDS);
        }
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                ByteBuffer b = ByteBuffer.allocate(17);
                b.put(id14(id)).putShort(type).put((byte) 1);
                postAll(nox, (short) 1025, type, b.array());
            }
        }, 6500, TimeUnit.MILLISECONDS);
    }

    // ---------------- posts to the app ----------------

    private static void postWorkMode(Nox nox) {
        byte[] mode;
        synchronized (nox) {
            mode = WifiNoxDevice.workModeBytes(nox.mode);
        }
        postAll(nox, (short) 1044, (short) 2, mode);
    }

    private static void postAll(Nox nox, short msgType, short deviceType, byte[] content) {
        for (Session s : sSessions) {
            if (s.nox == nox) {
                s.send(SocketFrame.KIND_POST, msgType, (short) 0, deviceType, content);
            }
        }
    }

    /**
     * 1280 to each app that views: 14 bytes, type(2), count(1), a record of a sleeper at rest
     * (state(2) status heart breath temperature(2) humidity noise light(2)).
     */
    private static void realTimeData() {
        long t = System.currentTimeMillis() / 1000;
        for (Session s : sSessions) {
            Nox nox = s.nox;
            if (nox == null || !s.viewing || nox.collecting != 1) {
                continue;
            }
            ByteBuffer b = ByteBuffer.allocate(64);
            b.put(id14(nox.monitorId)).putShort(s.viewType).put((byte) 1);
            b.putShort((short) 0).put((byte) 0).put((byte) (58 + t % 7)).put((byte) (14 + t % 3))
                    .putShort((short) 2350).put((byte) 45).put((byte) 30).putShort((short) 2);
            s.send(SocketFrame.KIND_POST, (short) 1280, (short) 0, s.viewType, Arrays.copyOf(b.array(), b.position()));
        }
    }

    // ---------------- bodies ----------------

    private static SceneAlarmClock findAlarm(Nox nox, long seqid) {
        for (SceneAlarmClock a : nox.alarms) {
            if (a.seqid == seqid) {
                return a;
            }
        }
        return null;
    }

    private static void log(String s) {
        System.out.println("[nox-socket] " + s);
    }
}
