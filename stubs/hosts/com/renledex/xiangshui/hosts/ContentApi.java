// Stand-in for the cloud API's data and content part: sleep history, remarks, versions, texts, music, albums, courses, discovery, images.
package com.renledex.xiangshui.hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renledex.xiangshui.hosts.CloudServer.Raw;
import com.renledex.xiangshui.hosts.CloudServer.Req;
import com.renledex.xiangshui.hosts.CloudServer.Route;
import com.renledex.xiangshui.hosts.CloudServer.User;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.renledex.xiangshui.hosts.AccountApi.withUser;
import static com.renledex.xiangshui.hosts.CloudServer.fail;

/**
 * History and remarks are the user's own uploads; the catalogue (albums, courses, music, banners,
 * news, goods, versions, texts) comes from content.json, whose "{base}" image URLs point back at this
 * server's /static/ path, where each name gets a plain image of its own colour.
 */
class ContentApi {

    private static int sStatistics;  // statistics log entries received

    static void register(Map<String, Route> r) {
        // sleep history
        r.put("/pro/data/history/upload", req -> withUser(req, ContentApi::upload));
        r.put("/pro/data/history", req -> withUser(req, ContentApi::history));
        r.put("/pro/data/history/count", req -> withUser(req, (rq, me) -> {
            User u = AccountApi.selfOrFriend(rq, me);
            if (u == null) {
                return fail(2020, "not a friend");
            }
            long from = rq.num("startTime", 0);
            int n = 0;
            for (JsonObject night : u.history) {
                n += start(night) >= from ? 1 : 0;
            }
            JsonObject o = new JsonObject();
            o.addProperty("count", n);
            return o;
        }));
        r.put("/pro/data/history/demo", req -> withUser(req, ContentApi::demo));
        r.put("/pro/data/remark", req -> withUser(req, (rq, me) -> {
            User u = AccountApi.selfOrFriend(rq, me);
            if (u == null) {
                return fail(2020, "not a friend");
            }
            JsonArray a = new JsonArray();
            for (Map.Entry<Integer, String> e : u.remarks.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("startTime", e.getKey());
                o.addProperty("remark", e.getValue());
                a.add(o);
            }
            return a;
        }));
        r.put("/pro/data/remark/upload", req -> withUser(req, (rq, u) -> {
            if (!rq.has("startTime")) {
                return fail(2001, "startTime missing");
            }
            u.remarks.put((int) rq.num("startTime", 0), rq.str("remark", ""));
            return null;
        }));
        r.put("/pro/data/advicecomment/v3", req -> CloudServer.content(req, "adviceComment"));

        // texts, versions, ads, logs
        r.put("/pro/other/description", req -> CloudServer.content(req, "description"));
        r.put("/pro/other/description/copyinfo", req -> CloudServer.content(req, "copyInfo"));
        r.put("/pro/other/banner", req -> CloudServer.content(req, "sceneBanner"));
        r.put("/pro/account/channel/ad", req -> CloudServer.content(req, "userAd"));
        r.put("/pro/version/update/v2", ContentApi::appUpdate);
        r.put("/pro/other/log", req -> {
            sStatistics++;
            return null;
        });
        r.put("/pro/other/ip", req -> null);
        // TraceLog's operation log (logstats host)
        r.put("/log-service/z1/log-op.do", req -> {
            CloudServer.log("trace log received: " + req.str("logs", "").length() + " chars");
            return null;
        });
        r.put("/pro/config/music", ContentApi::musicList);
        r.put("/pro/commodity/commodityList", req -> {
            JsonArray all = CloudServer.content(req, req.num("type", 1) == 2 ? "aromaRemind" : "commodities").getAsJsonArray();
            return range(all, req.num("startNum", 0), req.num("endNum", all.size() - 1));
        });

        // discovery host: albums, courses, collections, feed
        Route albums = ContentApi::albums;
        r.put("/vendor-discovery/musicAlbum/albums2", albums);
        r.put("/vendor-discovery/musicAlbum/albums", albums);
        r.put("/vendor-discovery/musicAlbum/updateSelectedAlbum", req -> withUser(req, (rq, u) -> {
            if (album(rq, rq.num("albumId", -1)) == null) {
                return fail(2020, "no such album");
            }
            u.selectedAlbums.put(rq.num("sceneId", 100) + "/" + rq.num("deviceType", -1), rq.num("albumId", -1));
            return null;
        }));
        r.put("/vendor-discovery/musicAlbum/localMusic", ContentApi::albumMusic);
        r.put("/vendor-discovery/musicAlbum/channelMusic", ContentApi::channelMusic);
        Route summary = req -> {
            JsonObject o = new JsonObject();
            JsonArray all = CloudServer.content(req, "tutorials").getAsJsonArray();
            o.add("recordList", range(all, req.num("startNum", 0), req.num("endNum", all.size() - 1)));
            o.addProperty("recordCount", all.size());
            return o;
        };
        r.put("/vendor-discovery/tutorial/summary2", summary);
        r.put("/vendor-discovery/tutorial/summary", summary);
        Route detail = ContentApi::tutorialDetail;
        r.put("/vendor-discovery/tutorial/detail2", detail);
        r.put("/vendor-discovery/tutorial/detail", detail);
        // recommended Ximalaya albums (musicType 1) or tracks (2), in the shape of a collection
        r.put("/vendor-discovery/music/recommends", req -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : CloudServer.content(req, "musicRecommends").getAsJsonArray()) {
                if (!req.has("musicType") || e.getAsJsonObject().get("musicType").getAsLong() == req.num("musicType", 0)) {
                    a.add(e);
                }
            }
            return a;
        });
        r.put("/vendor-discovery/music/collection", req -> withUser(req, (rq, u) -> {
            JsonObject c = rq.toJson();
            c.addProperty("seqid", DeviceApi.nextSeq());
            u.collections.add(c);
            return c;
        }));
        r.put("/vendor-discovery/music/collections", req -> withUser(req, (rq, u) -> {
            JsonArray a = new JsonArray();
            for (JsonObject c : u.collections) {
                if (!rq.has("musicType") || c.get("musicType").getAsLong() == rq.num("musicType", 0)) {
                    a.add(c);
                }
            }
            return a;
        }));
        r.put("/vendor-discovery/music/removeCollection", req -> withUser(req, (rq, u) -> {
            JsonObject c = DeviceApi.find(u.collections, "seqid", rq.num("seqid", -1));
            return c != null && u.collections.remove(c) ? null : fail(2020, "no such collection");
        }));
        r.put("/vendor-discovery/discovery/slide/info", req -> CloudServer.content(req, "banners"));
        r.put("/vendor-discovery/discovery/slide/products", req -> {
            JsonArray all = CloudServer.content(req, "goods").getAsJsonArray();
            JsonObject o = new JsonObject();
            o.addProperty("recordCount", all.size());
            o.add("recordList", range(all, req.num("startNum", 0), req.num("endNum", all.size() - 1)));
            return o;
        });
        r.put("/vendor-discovery/discovery/article/index", ContentApi::news);
    }

    // ------------------------------------------------------------------ history

    private static long start(JsonObject night) {
        return night.getAsJsonObject("summary").get("startTime").getAsLong();
    }

    /** One night: the app's {summary, detail, analysis}, or the flat form (series as "1,2,3"). */
    private static Object upload(Req req, User u) {
        JsonObject night;
        if (req.has("data")) {
            night = JsonParser.parseString(req.str("data")).getAsJsonObject();
        } else {
            night = new JsonObject();
            JsonObject summary = new JsonObject();
            JsonObject detail = new JsonObject();
            for (Map.Entry<String, String> e : req.params.entrySet()) {
                String k = e.getKey();
                String v = e.getValue();
                if (v.matches("-?\\d+(,-?\\d+)+")) {
                    JsonArray a = new JsonArray();
                    for (String x : v.split(",")) {
                        a.add(Integer.parseInt(x));
                    }
                    detail.add(k, a);
                } else if (k.equals("deviceType")) {
                    summary.add("source", CloudServer.value(v));
                } else if (!k.equals("deviceId")) {
                    summary.add(k, k.equals("timezone") ? new com.google.gson.JsonPrimitive(Double.parseDouble(v)) : CloudServer.value(v));
                }
            }
            detail.add("memberId", summary.get("memberId"));
            detail.add("startTime", summary.get("startTime"));
            night.add("summary", summary);
            night.add("detail", detail);
        }
        JsonObject summary = night.getAsJsonObject("summary");
        if (summary == null || !summary.has("startTime")) {
            return fail(2001, "summary.startTime missing");
        }
        long t = start(night);
        u.history.removeIf(n -> start(n) == t);
        u.history.add(night);
        u.history.sort((a, b) -> Long.compare(start(a), start(b)));
        return null;
    }

    private static Object history(Req req, User me) {
        User u = AccountApi.selfOrFriend(req, me);
        if (u == null) {
            return fail(2020, "not a friend");
        }
        long from = req.num("startTime", 0);
        long to = req.num("endTime", Long.MAX_VALUE);
        JsonArray all = new JsonArray();
        for (JsonObject night : u.history) {
            if (start(night) >= from && start(night) <= to) {
                all.add(night);
            }
        }
        if (req.has("pageSize")) {
            long size = req.num("pageSize", 10);
            long first = (req.num("pageNum", 1) - 1) * size;
            return range(all, first, first + size - 1);
        }
        return all;
    }

    /**
     * A demo night computed for the user: 8 hours from 23:00 two days ago (in the user's time
     * zone), breath and heart rate following a slow sleep cycle, turning over now and then.
     */
    private static Object demo(Req req, User u) {
        int minutes = 480;
        long day = System.currentTimeMillis() / 1000 / 86400 * 86400;
        int start = (int) (day - 2 * 86400 + 23 * 3600 - u.timezone);
        JsonArray breath = new JsonArray();
        JsonArray heart = new JsonArray();
        JsonArray status = new JsonArray();
        JsonArray statusValue = new JsonArray();
        for (int i = 0; i < minutes; i++) {
            double cycle = Math.sin(i * 2 * Math.PI / 90);
            breath.add((int) Math.round(15 + 2 * cycle));
            heart.add((int) Math.round(62 + 6 * cycle));
            boolean turn = i % 47 == 0 && i > 0;
            status.add(turn ? 4 : 0);
            statusValue.add(turn ? 2 : 0);
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("memberId", u.id);
        summary.addProperty("startTime", start);
        summary.addProperty("originStartTime", start);
        summary.addProperty("recordCount", minutes);
        summary.addProperty("timeStep", 60);
        summary.addProperty("timezone", u.timezone / 3600.0);
        summary.addProperty("source", 1);
        JsonObject detail = new JsonObject();
        detail.addProperty("memberId", u.id);
        detail.addProperty("startTime", start);
        detail.add("breathRate", breath);
        detail.add("heartRate", heart);
        detail.add("status", status);
        detail.add("statusValue", statusValue);
        JsonObject night = new JsonObject();
        night.add("summary", summary);
        night.add("detail", detail);
        JsonArray a = new JsonArray();
        a.add(night);
        return a;
    }

    // ------------------------------------------------------------------ versions, music

    /** The newest version of a device type, from content.json. */
    static JsonObject version(Req req, int deviceType) {
        for (JsonElement e : CloudServer.content(req, "deviceVersions").getAsJsonArray()) {
            if (e.getAsJsonObject().get("devType").getAsInt() == deviceType) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static Object appUpdate(Req req) {
        JsonObject app = CloudServer.content(req, "newestApp").getAsJsonObject();
        JsonObject o = new JsonObject();
        // Only a newer build than the caller's is offered.
        if (app.get("appVerCode").getAsLong() > req.num("appVer", 0)) {
            o.add("newestApp", app);
            o.addProperty("upgradeType", 1);
        } else {
            o.addProperty("upgradeType", 0);
        }
        o.add("deviceVersions", CloudServer.content(req, "deviceVersions"));
        return o;
    }

    /** Alarm and sleep-aid sounds that the device type can play; unchanged since musicVersion gives empty lists. */
    private static Object musicList(Req req) {
        JsonObject music = CloudServer.content(req, "music").getAsJsonObject();
        long version = music.get("musicVersion").getAsLong();
        long type = req.num("deviceType", -1);
        JsonObject o = new JsonObject();
        o.addProperty("musicVersion", version);
        for (String list : new String[]{"allMusicClock", "allMusicSleep"}) {
            JsonArray out = new JsonArray();
            if (req.num("musicVersion", 0) < version) {
                for (JsonElement e : music.getAsJsonArray(list)) {
                    JsonArray types = e.getAsJsonObject().getAsJsonArray("deviceTypes");
                    if (types == null || types.contains(new com.google.gson.JsonPrimitive(type))) {
                        out.add(e);
                    }
                }
            }
            o.add(list, out);
        }
        return o;
    }

    private static JsonObject track(Req req, long id) {
        for (JsonElement e : CloudServer.content(req, "music").getAsJsonObject().getAsJsonArray("allMusicSleep")) {
            if (e.getAsJsonObject().get("seqid").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ albums, courses

    private static JsonObject album(Req req, long albumId) {
        for (JsonElement e : CloudServer.content(req, "albums").getAsJsonArray()) {
            if (e.getAsJsonObject().get("albumId").getAsLong() == albumId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Albums for a sleep-aid device type; the user's chosen one is marked selected. */
    private static Object albums(Req req) {
        long type = req.num("deviceType", -1);
        Long selected = req.user == null ? null : req.user.selectedAlbums.get(req.num("sceneId", 100) + "/" + type);
        JsonArray fit = new JsonArray();
        int all = 0;  // every album of the type: the count that tells Home there are more than it shows
        for (JsonElement e : CloudServer.content(req, "albums").getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            JsonArray types = a.getAsJsonArray("deviceTypes");
            if (types != null && !types.contains(new com.google.gson.JsonPrimitive(type))) {
                continue;
            }
            all++;
            if (req.num("top", 0) == 1 && a.get("top").getAsInt() != 1) {
                continue;
            }
            a.remove("deviceTypes");
            a.addProperty("seq", fit.size() + 1);
            a.addProperty("selectedAlbumStatus", selected != null && selected == a.get("albumId").getAsLong() ? 1 : 0);
            fit.add(a);
        }
        JsonObject o = new JsonObject();
        o.addProperty("recordCount", all);
        o.add("recordList", range(fit, req.num("startNum", 0), req.num("endNum", fit.size() - 1)));
        return o;
    }

    /** The tracks of a local album, as music records. */
    private static Object albumMusic(Req req) {
        JsonObject album = album(req, req.num("albumId", -1));
        if (album == null) {
            return fail(2020, "no such album");
        }
        JsonArray tracks = new JsonArray();
        for (String id : album.get("musicIds").getAsString().split(",")) {
            JsonObject t = id.isEmpty() ? null : track(req, Long.parseLong(id));
            if (t != null) {
                tracks.add(t);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("recordCount", tracks.size());
        o.add("recordList", range(tracks, req.num("startNum", 0), req.num("endNum", tracks.size() - 1)));
        return o;
    }

    private static Object channelMusic(Req req) {
        JsonObject album = album(req, req.num("albumId", -1));
        if (album == null) {
            return fail(2020, "no such album");
        }
        JsonObject o = new JsonObject();
        o.add("indexPic", album.get("indexPic"));
        o.add("musicIds", tracksOf(req, album.get("musicIds").getAsString()));
        return o;
    }

    /** Tracks as the course and channel beans read them (musicId, musicName, musicPath...). */
    private static JsonArray tracksOf(Req req, String ids) {
        JsonArray a = new JsonArray();
        for (String id : ids.split(",")) {
            JsonObject t = id.isEmpty() ? null : track(req, Long.parseLong(id));
            if (t != null) {
                JsonObject m = new JsonObject();
                m.add("musicId", t.get("seqid"));
                m.add("musicName", t.get("name"));
                m.add("musicPath", t.get("filePath"));
                m.add("mcrc32", t.get("crc32"));
                m.add("isInit", t.get("isInit"));
                m.add("duration", t.get("duration"));
                m.add("mSize", t.get("size"));
                a.add(m);
            } else if (!id.isEmpty()) {
                // not one of our sounds: a Ximalaya track (channels 1000/1001), which the app fetches by id
                JsonObject m = new JsonObject();
                m.addProperty("musicId", Long.parseLong(id));
                a.add(m);
            }
        }
        return a;
    }

    private static Object tutorialDetail(Req req) {
        String id = req.str("tutorialId", "");
        for (JsonElement e : CloudServer.content(req, "tutorials").getAsJsonArray()) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("tutorialId").getAsString().equals(id)) {
                JsonObject d = t.getAsJsonObject("detail");
                d.addProperty("tutorialTitle", t.get("tutorialTitle").getAsString());
                d.add("musicIds", tracksOf(req, d.get("musicIds").getAsString()));
                return d;
            }
        }
        return fail(2020, "no such course");
    }

    private static Object news(Req req) {
        JsonArray all = CloudServer.content(req, "news").getAsJsonArray();
        int size = 10;
        int pages = Math.max(1, (all.size() + size - 1) / size);
        int page = (int) Math.max(1, req.num("page", 1));
        JsonObject o = new JsonObject();
        o.addProperty("targetPage", page);
        o.addProperty("totalPages", pages);
        o.addProperty("nextPage", page < pages ? page + 1 : 0);
        o.add("recordList", range(all, (page - 1) * size, page * size - 1L));
        return o;
    }

    // ------------------------------------------------------------------ helpers

    /** Items first..last (inclusive) of the list. */
    static JsonArray range(JsonArray all, long first, long last) {
        JsonArray a = new JsonArray();
        for (long i = Math.max(0, first); i <= last && i < all.size(); i++) {
            a.add(all.get((int) i));
        }
        return a;
    }

    /**
     * /static/NAME and /xmly/NAME (the Ximalaya stand-in's covers and tracks): NAME.html a plain
     * page naming itself, NAME.wav or .mp3 a short tone (as WAV) whose pitch comes from the name,
     * anything else a small PNG or JPEG image in a colour taken from the name.
     */
    static Object image(Req req) throws Exception {
        String name = req.path.substring(req.path.indexOf('/', 1) + 1);
        int hash = name.hashCode() & 0xff;
        if (name.endsWith(".html")) {
            String page = "<html><body><h3>" + name + "</h3><p>Placeholder page.</p></body></html>";
            return new Raw("text/html;charset=UTF-8", page.getBytes("UTF-8"));
        }
        if (name.endsWith(".wav") || name.endsWith(".mp3")) {
            return new Raw("audio/wav", tone(220 + hash * 2, 8000));
        }
        BufferedImage img = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor(hash / 255f, 0.45f, 0.8f);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, jpeg ? "jpg" : "png", out);
        return new Raw(jpeg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    /** One second of a sine tone, 8-bit mono PCM in a WAV container. */
    private static byte[] tone(int hz, int rate) {
        ByteBuffer b = ByteBuffer.allocate(44 + rate).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + rate).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(rate);
        for (int i = 0; i < rate; i++) {
            b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return b.array();
    }
}
