// Stand-in for the cloud API's device part: bound devices, scenes and their configs, alarms, night lights, device settings, aroma timers.
package com.renledex.xiangshui.hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renledex.xiangshui.hosts.CloudServer.Req;
import com.renledex.xiangshui.hosts.CloudServer.Route;
import com.renledex.xiangshui.hosts.CloudServer.User;

import java.util.Map;

import static com.renledex.xiangshui.hosts.AccountApi.withUser;
import static com.renledex.xiangshui.hosts.CloudServer.fail;

/**
 * Everything here belongs to the signed-in user. Records are kept as the app sent them (whole numbers
 * as numbers) plus the ids the server gives; replies return them in the same form.
 */
class DeviceApi {

    private static long sNextSeq = 1;

    static synchronized long nextSeq() {
        return sNextSeq++;
    }

    static void register(Map<String, Route> r) {
        r.put("/pro/account/device/bind", req -> withUser(req, DeviceApi::bind));
        r.put("/pro/account/device/unbind", req -> withUser(req, DeviceApi::unbind));
        r.put("/pro/account/device/info", req -> withUser(req, u -> {
            // a Nox1 reports its firmware version over the cloud socket; a Nox2W or NoxSA-W its version
            // and Wi-Fi MAC once it is on a network
            for (JsonObject d : u.devices) {
                int type = d.get("deviceType").getAsInt();
                String id = d.get("deviceId").getAsString();
                String reported = WifiNoxDevice.reported("version", id);
                if (type == 2) {
                    d.addProperty("deviceVersion", NoxCloudSocket.version(id));
                } else if ((type == 12 || type == 23) && reported != null) {
                    d.addProperty("deviceVersion", reported);
                    d.addProperty("macAddr", WifiNoxDevice.reported("mac", id));
                }
            }
            return CloudServer.array(u.devices);
        }));
        r.put("/pro/account/device/wifi", req -> withUser(req, (rq, u) -> update(rq, u, "wifiName")));
        r.put("/pro/account/device/version", req -> withUser(req, (rq, u) -> update(rq, u, "deviceVersion")));
        r.put("/pro/account/device/detail", req -> withUser(req, (rq, u) -> {
            JsonObject v = ContentApi.version(rq, (int) rq.num("deviceType", 0));
            return v == null ? fail(2020, "no version for this type") : v;
        }));
        r.put("/pro/device/devicelist", req -> {
            JsonObject o = new JsonObject();
            o.add("deviceCategory", CloudServer.content(req, "deviceCategory"));
            return o;
        });

        // scenes and sleep-aid configs
        r.put("/pro/scene/info", req -> withUser(req, u -> scenes(u, false)));
        r.put("/pro/scene/update", req -> withUser(req, DeviceApi::updateScene));
        r.put("/pro/other/multi", req -> withUser(req, u -> scenes(u, true)));
        Route config = req -> withUser(req, DeviceApi::config);
        r.put("/pro/scene/config/mobile", config);
        r.put("/pro/scene/config/nox", config);
        r.put("/pro/scene/config/aroma", config);
        r.put("/pro/scene/config/milky", config);
        // monitor auto-start windows (RestOn, pillow, sleep dot)
        r.put("/pro/scene/config/reston", req -> withUser(req, DeviceApi::autoStart));
        r.put("/pro/scene/config/info", req -> withUser(req, (rq, u) -> {
            JsonObject o = new JsonObject();
            o.add("config", u.configs.get("auto/" + rq.str("deviceId")));
            return o;
        }));

        // alarms
        r.put("/pro/scene/clock/add", req -> withUser(req, DeviceApi::addAlarm));
        r.put("/pro/scene/clock/update", req -> withUser(req, DeviceApi::updateAlarm));
        r.put("/pro/scene/clock/del", req -> withUser(req, DeviceApi::deleteAlarm));
        r.put("/pro/scene/clock/get", req -> withUser(req, (rq, u) -> {
            JsonArray a = new JsonArray();
            for (JsonObject alarm : u.alarms) {
                if ((!rq.has("sceneId") || alarm.get("sceneId").getAsLong() == rq.num("sceneId", 0))
                        && (!rq.has("deviceType") || alarm.get("deviceType").getAsLong() == rq.num("deviceType", 0))) {
                    a.add(alarm);
                }
            }
            return a;
        }));

        // Nox night light
        r.put("/pro/scene/nightlight/get", req -> withUser(req, (rq, u) -> {
            JsonObject o = new JsonObject();
            o.add("nightLight", nightLight(u, rq.str("deviceId", "")));
            return o;
        }));
        r.put("/pro/scene/nightlight/update", req -> withUser(req, (rq, u) -> {
            JsonObject light = nightLight(u, rq.str("deviceId", ""));
            merge(light, rq.toJson());
            return light;
        }));

        // gestures and center-key functions
        r.put("/pro/config/device/setting/info/v2", req -> withUser(req, (rq, u) -> setting(u, rq.str("deviceId", ""),
                (int) rq.num("deviceType", 0))));
        r.put("/pro/config/device/setting/update", req -> withUser(req, DeviceApi::updateSetting));

        // aroma timers
        r.put("/pro/device/aromaOpenSetting", req -> withUser(req, (rq, u) -> {
            JsonArray a = new JsonArray();
            for (JsonObject t : u.aromaTimers) {
                if (t.get("deviceId").getAsString().equals(rq.str("deviceId", ""))) {
                    a.add(t);
                }
            }
            return a;
        }));
        r.put("/pro/device/aromaOpenSetting/insert", req -> withUser(req, (rq, u) -> {
            JsonObject t = rq.toJson();
            t.addProperty("seqId", nextSeq());
            u.aromaTimers.add(t);
            return t;
        }));
        r.put("/pro/device/aromaOpenSetting/update", req -> withUser(req, (rq, u) -> {
            JsonObject t = find(u.aromaTimers, "seqId", rq.num("seqId", -1));
            if (t == null) {
                return fail(2020, "no such timer");
            }
            merge(t, rq.toJson());
            return t;
        }));
        r.put("/pro/device/aromaOpenSetting/del", req -> withUser(req, (rq, u) -> {
            JsonObject t = find(u.aromaTimers, "seqId", rq.num("seqId", -1));
            return t != null && u.aromaTimers.remove(t) ? null : fail(2020, "no such timer");
        }));
    }

    // ------------------------------------------------------------------ devices

    private static JsonObject device(User u, String deviceId) {
        for (JsonObject d : u.devices) {
            if (d.get("deviceId").getAsString().equals(deviceId)) {
                return d;
            }
        }
        return null;
    }

    private static Object bind(Req req, User u) {
        String id = req.str("deviceId", "");
        if (id.isEmpty() || !req.has("deviceType")) {
            return fail(2001, "deviceId or deviceType missing");
        }
        for (User other : CloudServer.USERS.values()) {
            if (other != u && device(other, id) != null) {
                return fail(2012, "device is bound to another account");
            }
        }
        JsonObject d = device(u, id);
        if (d == null) {
            d = new JsonObject();
            d.addProperty("deviceId", id);
            d.addProperty("deviceChannel", "10000");
            d.addProperty("deviceSupportType", 0);
            d.addProperty("material", 0);
            d.addProperty("wifiName", "");
            d.addProperty("ext", "");
            d.add("musicAlbums", new JsonArray());
            u.devices.add(d);
        }
        d.addProperty("deviceType", (int) req.num("deviceType", 0));
        d.addProperty("deviceName", req.str("deviceName", ""));
        d.addProperty("deviceVersion", req.str("deviceVersion", ""));
        d.addProperty("macAddr", req.str("macAddr", ""));
        CloudServer.log("user " + u.id + " bound device " + id + " type " + req.str("deviceType"));
        return d;
    }

    private static Object unbind(Req req, User u) {
        String id = req.str("deviceId", "");
        JsonObject d = device(u, id);
        if (d == null) {
            return fail(2020, "device not bound");
        }
        u.devices.remove(d);
        u.alarms.removeIf(a -> id.equals(str(a, "deviceId")));
        u.aromaTimers.removeIf(t -> id.equals(str(t, "deviceId")));
        u.nightLights.remove(id);
        u.configs.values().removeIf(c -> id.equals(str(c, "deviceId")));
        return null;
    }

    /** Sets one field (Wi-Fi name, firmware version) of a bound device. */
    private static Object update(Req req, User u, String field) {
        JsonObject d = device(u, req.str("deviceId", ""));
        if (d == null) {
            return fail(2020, "device not bound");
        }
        if (!req.has(field)) {
            return fail(2001, field + " missing");
        }
        d.addProperty(field, req.str(field));
        return d;
    }

    // ------------------------------------------------------------------ scenes

    /** The sleep scene (100) of a new account: the phone monitors and plays. */
    static void initScenes(User u) {
        JsonObject s = new JsonObject();
        s.addProperty("sceneId", 100);
        s.addProperty("status", 0);
        s.addProperty("monitorDeviceId", String.valueOf(u.id));
        s.addProperty("monitorDeviceType", -1);
        s.addProperty("sleepAidDeviceId", String.valueOf(u.id));
        s.addProperty("sleepAidDeviceType", -1);
        s.addProperty("alarmDeviceType", -1);
        u.scenes.put(100, s);
    }

    private static JsonObject scenes(User u, boolean withClocks) {
        JsonObject o = new JsonObject();
        JsonArray scenes = new JsonArray();
        for (JsonObject s : u.scenes.values()) {
            scenes.add(s);
        }
        o.add("scenes", scenes);
        JsonArray configs = new JsonArray();
        for (Map.Entry<String, JsonObject> e : u.configs.entrySet()) {
            if (!e.getKey().startsWith("auto/")) {
                configs.add(e.getValue());
            }
        }
        o.add("configs", configs);
        if (withClocks) {
            o.add("clocks", CloudServer.array(u.alarms));
        }
        return o;
    }

    private static Object updateScene(Req req, User u) {
        JsonObject scene;
        try {
            scene = JsonParser.parseString(req.str("scene", "")).getAsJsonObject();
        } catch (Exception e) {
            return fail(2001, "scene missing");
        }
        if (!scene.has("sceneId")) {
            return fail(2001, "sceneId missing");
        }
        u.scenes.put(scene.get("sceneId").getAsInt(), scene);
        return scenes(u, false);
    }

    /** A sleep-aid config (phone, Nox, aroma light, Milky) for one scene and device type. */
    private static Object config(Req req, User u) {
        if (!req.has("deviceType")) {
            return fail(2001, "deviceType missing");
        }
        String key = req.num("sceneId", 100) + "/" + req.num("deviceType", 0);
        JsonObject c = u.configs.get(key);
        if (c == null) {
            c = new JsonObject();
            c.addProperty("sceneId", 100);
            u.configs.put(key, c);
        }
        merge(c, req.toJson());
        return c;
    }

    private static Object autoStart(Req req, User u) {
        if (!req.has("deviceId")) {
            return fail(2001, "deviceId missing");
        }
        JsonObject c = req.toJson();
        u.configs.put("auto/" + req.str("deviceId"), c);
        return c;
    }

    // ------------------------------------------------------------------ alarms

    private static Object addAlarm(Req req, User u) {
        if (!req.has("hour") || !req.has("deviceType")) {
            return fail(2001, "hour or deviceType missing");
        }
        JsonObject a = alarmFields(new JsonObject(), req);
        a.addProperty("seqid", nextSeq());
        u.alarms.add(a);
        return a;
    }

    private static Object updateAlarm(Req req, User u) {
        JsonObject a = find(u.alarms, "seqid", req.num("seqid", -1));
        if (a == null) {
            return fail(2020, "no such alarm");
        }
        return alarmFields(a, req);
    }

    private static Object deleteAlarm(Req req, User u) {
        JsonObject a = find(u.alarms, "seqid", req.num("seqid", -1));
        return a != null && u.alarms.remove(a) ? null : fail(2020, "no such alarm");
    }

    /** Stores the sent fields; the hour and minute also under the names the parsers read. */
    private static JsonObject alarmFields(JsonObject a, Req req) {
        JsonObject p = req.toJson();
        p.remove("seqid");
        merge(a, p);
        if (a.has("hour")) {
            a.add("startHour", a.get("hour"));
            a.add("startTime", a.get("hour"));
        }
        if (a.has("minute")) {
            a.add("startMinute", a.get("minute"));
        }
        if (!a.has("sceneId")) {
            a.addProperty("sceneId", 100);
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        a.addProperty("updateTimestamp", now);
        a.addProperty("updateTimeStamp", now);
        return a;
    }

    // ------------------------------------------------------------------ lights, settings

    private static JsonObject nightLight(User u, String deviceId) {
        JsonObject light = u.nightLights.get(deviceId);
        if (light == null) {
            light = new JsonObject();
            light.addProperty("deviceId", deviceId);
            light.addProperty("seqId", nextSeq());
            light.addProperty("nightLightFlag", 2);
            light.addProperty("lightIntensity", 30);
            light.addProperty("lightRGB", "255,160,60");
            light.addProperty("lightW", 0);
            light.addProperty("startHour", 22);
            light.addProperty("startMinute", 0);
            light.addProperty("endHour", 6);
            light.addProperty("endMinute", 0);
            u.nightLights.put(deviceId, light);
        }
        return light;
    }

    /**
     * Gesture settings (colour items and the wave item, Nox2W) and the center key ("button": which
     * of light, music, aroma it switches; aroma lights, wake-up light) of one device.
     */
    private static JsonObject setting(User u, String deviceId, int type) {
        JsonObject s = u.settings.get(deviceId);
        if (s == null) {
            s = CloudServer.content.getAsJsonObject("gestureDefaults").deepCopy();
            JsonObject button = s.getAsJsonObject("button");
            button.addProperty("seqid", nextSeq());
            button.addProperty("deviceId", deviceId);
            button.addProperty("deviceType", type);
            button.addProperty("userId", u.id);
            u.settings.put(deviceId, s);
        }
        return s;
    }

    /** Sets the value of the item named settingItem: a colour, the wave or the center key. */
    private static Object updateSetting(Req req, User u) {
        if (!req.has("settingItem") || !req.params.containsKey("settingValue")) {
            return fail(2001, "settingItem or settingValue missing");
        }
        JsonObject s = setting(u, req.str("deviceId", ""), (int) req.num("deviceType", 0));
        String item = req.str("settingItem");
        JsonObject target = s.getAsJsonObject("button");
        for (JsonElement e : s.getAsJsonArray("color")) {
            if (item.equals(str(e.getAsJsonObject(), "settingItem"))) {
                target = e.getAsJsonObject();
            }
        }
        if (item.equals(str(s.getAsJsonObject("wave"), "settingItem"))) {
            target = s.getAsJsonObject("wave");
        }
        if (target == s.getAsJsonObject("button") && !item.equals(str(target, "settingItem"))) {
            return fail(2020, "no such setting item");
        }
        target.addProperty("settingValue", req.str("settingValue"));
        return s;
    }

    // ------------------------------------------------------------------ helpers

    static void merge(JsonObject into, JsonObject from) {
        for (String k : from.keySet()) {
            into.add(k, from.get(k));
        }
    }

    static JsonObject find(Iterable<JsonObject> list, String key, long id) {
        for (JsonObject o : list) {
            JsonElement e = o.get(key);
            if (e != null && e.getAsLong() == id) {
                return o;
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
