// Stand-in for the cloud API's account part: sign-up, SMS codes, sign-in, passwords, profile, friends.
package com.renledex.xiangshui.hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renledex.xiangshui.hosts.CloudServer.Req;
import com.renledex.xiangshui.hosts.CloudServer.Route;
import com.renledex.xiangshui.hosts.CloudServer.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static com.renledex.xiangshui.hosts.CloudServer.fail;

/**
 * Accounts are keyed by their account string: an e-mail, or "+86 phone" for phone accounts. SMS and
 * e-mail codes are printed to the server log (the gateway's delivery) and kept until used.
 */
class AccountApi {

    /** account -> last code sent */
    static final Map<String, String> CODES = new HashMap<>();
    /** userId -> ids of users who asked to follow */
    private static final Map<Integer, List<Integer>> REQUESTS = new HashMap<>();
    private static final Map<Integer, List<Integer>> FRIENDS = new HashMap<>();
    private static final Random RANDOM = new Random();

    static void register(Map<String, Route> r) {
        r.put("/pro/account/register/code", AccountApi::sendCode);
        r.put("/pro/account/servercode", AccountApi::sendCode);
        r.put("/pro/account/user/code/check", req -> checkCode(req, false) ? null : fail(2011, "wrong verification code"));
        r.put("/pro/account/user/exist", req -> {
            JsonObject o = new JsonObject();
            o.addProperty("exist", CloudServer.USERS.containsKey(account(req)));
            return o;
        });
        r.put("/pro/account/register", AccountApi::signUp);
        r.put("/pro/account/login", AccountApi::signIn);
        r.put("/pro/account/third/login", AccountApi::thirdSignIn);
        r.put("/pro/account/third/bind", req -> withUser(req, AccountApi::thirdBind));
        r.put("/pro/account/third/unbind", req -> withUser(req, AccountApi::thirdUnbind));
        r.put("/pro/account/pwd/reset", req -> withUser(req, AccountApi::changePassword));
        r.put("/pro/account/pwd/forget", AccountApi::forgetByEmail);
        r.put("/pro/account/pwd/forget/setp1", req -> CloudServer.USERS.containsKey(account(req)) ? sendCode(req)
                : fail(2010, "no such account"));
        r.put("/pro/account/pwd/forget/setp2", AccountApi::resetByCode);
        r.put("/pro/account/user/edit", req -> withUser(req, u -> {
            copy(req, u.info, "nickname", "gender", "height", "weight", "birthday", "avatar");
            return u.info;
        }));
        Route ext = req -> withUser(req, u -> {
            JsonObject p = req.toJson();
            for (String k : p.keySet()) {
                u.ext.add(k, p.get(k));
            }
            return u.ext;
        });
        r.put("/pro/account/user/ext/edit", ext);
        r.put("/pro/account/user/ext", ext);
        r.put("/pro/account/timezone", req -> withUser(req, u -> {
            JsonObject o = new JsonObject();
            o.addProperty("timezone", u.timezone);
            return o;
        }));
        r.put("/pro/account/user/bind/step1", req -> withUser(req, u -> CloudServer.USERS.containsKey(account(req))
                ? fail(2009, "account exists") : sendCode(req)));
        r.put("/pro/account/user/bind/step2", req -> withUser(req, AccountApi::bindAccount));
        r.put("/pro/account/sleep/remind", req -> withUser(req, u -> {
            JsonObject o = new JsonObject();
            o.add("remind", u.remind);
            return o;
        }));
        r.put("/pro/account/sleep/remind/replace", req -> withUser(req, u -> {
            u.remind = new JsonObject();
            copy(req, u.remind, "flag", "weekday", "hour", "minute");
            return u.remind;
        }));
        r.put("/pro/feedback/upload", req -> withUser(req, u -> {
            u.feedback.add(req.str("content", ""));
            CloudServer.log("feedback from " + u.account + ": " + req.str("content") + " / " + req.str("contact"));
            return null;
        }));
        r.put("/pro/message/list", req -> withUser(req, u -> CloudServer.array(u.messages)));
        r.put("/pro/account/friend/request/v2", req -> withUser(req, AccountApi::askFriend));
        r.put("/pro/account/friend/request/list", req -> withUser(req, u -> users(REQUESTS.get(u.id))));
        r.put("/pro/account/friend/list", req -> withUser(req, u -> users(FRIENDS.get(u.id))));
        r.put("/pro/account/friend/agree", req -> withUser(req, AccountApi::agreeFriend));
    }

    interface UserRoute {
        Object handle(User u) throws Exception;
    }

    /** Runs the route for the signed-in user, or refuses with status 1. */
    static Object withUser(Req req, UserRoute route) throws Exception {
        if (req.user == null) {
            return fail(1, "not signed in");
        }
        return route.handle(req.user);
    }

    private static String account(Req req) {
        String a = req.str("account");
        if (a == null) {
            a = req.str("email", req.str("mobile", ""));
        }
        return a.trim();
    }

    private static void copy(Req req, JsonObject into, String... keys) {
        for (String k : keys) {
            if (req.params.containsKey(k)) {
                into.add(k, CloudServer.value(req.str(k)));
            }
        }
    }

    // ------------------------------------------------------------------ codes

    private static Object sendCode(Req req) {
        String account = account(req);
        if (account.isEmpty()) {
            return fail(2001, "account missing");
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        CODES.put(account, code);
        CloudServer.log("SMS/e-mail to " + account + ": verification code " + code);
        // the inbox a test or the launcher reads (system properties are seen from every class loader)
        System.setProperty("cloud.sms." + account, code);
        return null;
    }

    private static boolean checkCode(Req req, boolean use) {
        String account = account(req);
        String code = CODES.get(account);
        boolean ok = code != null && code.equals(req.str("code"));
        if (ok && use) {
            CODES.remove(account);
        }
        return ok;
    }

    // ------------------------------------------------------------------ sign-up / sign-in

    private static Object signUp(Req req) {
        String account = account(req);
        String password = req.str("password", "");
        if (account.isEmpty() || password.length() < 6) {
            return fail(2001, "account or password missing");
        }
        if (CloudServer.USERS.containsKey(account)) {
            return fail(2009, "account exists");
        }
        // A phone account proves its number with the SMS code; an e-mail account signs up directly.
        if ("2".equals(req.str("way")) && !checkCode(req, true)) {
            return fail(2011, "wrong verification code");
        }
        User u = newUser(account, password);
        if (account.contains("@")) {
            u.info.addProperty("email", account);
        } else {
            u.info.addProperty("mobile", account);
            u.info.addProperty("mobileStatus", 1);
        }
        CloudServer.signIn(req, u);
        return loginData(req, u, true);
    }

    static User newUser(String account, String password) {
        User u = new User();
        u.id = CloudServer.nextUserId();
        u.account = account;
        u.password = password;
        u.info.addProperty("userId", u.id);
        u.info.addProperty("nickname", account.contains("@") ? account.substring(0, account.indexOf('@')) : "user" + u.id);
        u.info.addProperty("gender", 0);
        u.info.addProperty("email", "");
        u.info.addProperty("emailStatus", 0);
        u.info.addProperty("mobile", "");
        u.info.addProperty("mobileStatus", 0);
        u.info.addProperty("birthday", "1990-01-01");
        u.info.addProperty("height", 170);
        u.info.addProperty("weight", 60);
        u.info.addProperty("avatar", "");
        u.ext.addProperty("temperatureType", 1);
        u.ext.addProperty("timeType", 24);
        DeviceApi.initScenes(u);
        CloudServer.USERS.put(account, u);
        CloudServer.log("new account " + account + " id " + u.id);
        return u;
    }

    private static Object signIn(Req req) {
        String account = account(req);
        User u = CloudServer.USERS.get(account);
        if (u == null && !account.startsWith("+86 ")) {
            u = CloudServer.USERS.get("+86 " + account);
        }
        if (u == null) {
            return fail(2010, "no such account");
        }
        if (!u.password.equals(req.str("password"))) {
            return fail(2017, "wrong password");
        }
        CloudServer.signIn(req, u);
        return loginData(req, u, false);
    }

    private static Object thirdSignIn(Req req) {
        String uid = req.str("uid", "");
        int platform = (int) req.num("thirdPlatform", 0);
        if (uid.isEmpty() || platform == 0) {
            return fail(2001, "uid or platform missing");
        }
        User u = findPlatformUser(platform, uid);
        boolean first = u == null;
        if (first) {
            u = newUser("third:" + platform + ":" + uid, "");
            u.info.addProperty("nickname", req.str("nickname", "user" + u.id));
            u.platforms.add(platform(req, u));
        }
        CloudServer.signIn(req, u);
        return loginData(req, u, first);
    }

    private static User findPlatformUser(int platform, String uid) {
        for (User u : CloudServer.USERS.values()) {
            for (JsonElement p : u.platforms) {
                JsonObject o = p.getAsJsonObject();
                if (o.get("platform").getAsInt() == platform && o.get("uid").getAsString().equals(uid)) {
                    return u;
                }
            }
        }
        return null;
    }

    private static JsonObject platform(Req req, User u) {
        JsonObject p = new JsonObject();
        p.addProperty("platform", (int) req.num("thirdPlatform", 0));
        p.addProperty("uid", req.str("uid", ""));
        p.addProperty("account", req.str("uid", ""));
        p.addProperty("nickname", req.str("nickname", ""));
        p.addProperty("otherInfo", req.str("otherInfo", ""));
        p.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        p.addProperty("userId", u.id);
        return p;
    }

    private static Object thirdBind(Req req, User u) {
        User other = findPlatformUser((int) req.num("thirdPlatform", 0), req.str("uid", ""));
        if (other != null) {
            return fail(2009, "already bound");
        }
        JsonObject p = platform(req, u);
        u.platforms.add(p);
        return p;
    }

    private static Object thirdUnbind(Req req, User u) {
        int platform = (int) req.num("thirdPlatform", 0);
        for (int i = 0; i < u.platforms.size(); i++) {
            JsonObject o = u.platforms.get(i).getAsJsonObject();
            if (o.get("platform").getAsInt() == platform) {
                u.platforms.remove(i);
                return null;
            }
        }
        return fail(2020, "not bound");
    }

    /**
     * The reply of sign-in, sign-up and third-party sign-in: the user, its ext info, members,
     * friends, platforms, the system switches, the server info and the newest versions.
     */
    static JsonObject loginData(Req req, User u, boolean first) {
        JsonObject d = new JsonObject();
        d.add("user", u.info.deepCopy());
        d.add("userExt", u.ext.deepCopy());
        d.add("members", new JsonArray());
        d.add("friends", users(FRIENDS.get(u.id)));
        d.add("thirdPlatform", u.platforms.deepCopy());
        d.addProperty("firstLogin", first);
        d.addProperty("fistLogin2", false);
        d.addProperty("unReadMessage", u.messages.size());
        List<Integer> asks = REQUESTS.get(u.id);
        d.addProperty("unReadFriendRequest", asks == null ? 0 : asks.size());
        d.addProperty("logFlag", "false");
        d.add("system", CloudServer.content(req, "system"));
        JsonObject server = new JsonObject();
        server.addProperty("api", "https://webapi.vendor-b.example");
        d.add("serverInfo", server);
        d.add("deviceVersions", CloudServer.content(req, "deviceVersions"));
        d.add("deviceCategory", CloudServer.content(req, "deviceCategory"));
        return d;
    }

    // ------------------------------------------------------------------ passwords and bindings

    private static Object changePassword(Req req, User u) {
        if (!u.password.equals(req.str("password"))) {
            return fail(2017, "wrong password");
        }
        String np = req.str("newPassword", "");
        if (np.length() < 6 || !np.equals(req.str("newPassword2", np))) {
            return fail(2001, "new password invalid");
        }
        u.password = np;
        return null;
    }

    /** E-mail reset: a new password goes out by mail (the log). */
    private static Object forgetByEmail(Req req) {
        User u = CloudServer.USERS.get(account(req));
        if (u == null) {
            return fail(2010, "no such account");
        }
        u.password = String.format("%08d", RANDOM.nextInt(100000000));
        CloudServer.log("e-mail to " + u.account + ": your new password is " + u.password);
        return null;
    }

    private static Object resetByCode(Req req) {
        User u = CloudServer.USERS.get(account(req));
        if (u == null) {
            return fail(2010, "no such account");
        }
        if (!checkCode(req, true)) {
            return fail(2011, "wrong verification code");
        }
        String p = req.str("password", "");
        if (p.length() < 6) {
            return fail(2001, "password too short");
        }
        u.password = p;
        return null;
    }

    /** Adds an e-mail (type 1) or phone (type 2) to the account, proved by its code. */
    private static Object bindAccount(Req req, User u) {
        String account = account(req);
        if (CloudServer.USERS.containsKey(account)) {
            return fail(2009, "account exists");
        }
        if (!checkCode(req, true)) {
            return fail(2011, "wrong verification code");
        }
        CloudServer.USERS.remove(u.account);
        u.account = account;
        CloudServer.USERS.put(account, u);
        if (req.has("password")) {
            u.password = req.str("password");
        }
        boolean email = req.num("type", account.contains("@") ? 1 : 2) == 1;
        u.info.addProperty(email ? "email" : "mobile", account);
        u.info.addProperty(email ? "emailStatus" : "mobileStatus", 1);
        return u.info;
    }

    // ------------------------------------------------------------------ friends

    private static JsonArray users(List<Integer> ids) {
        JsonArray a = new JsonArray();
        if (ids != null) {
            for (User o : CloudServer.USERS.values()) {
                if (ids.contains(o.id)) {
                    a.add(o.info.deepCopy());
                }
            }
        }
        return a;
    }

    /** The user whose data is asked for (userId or memberId): the caller or one of its friends, else null. */
    static User selfOrFriend(Req req, User u) {
        long id = req.num("userId", req.num("memberId", u.id));
        if (id == u.id) {
            return u;
        }
        List<Integer> friends = FRIENDS.get(u.id);
        if (friends != null && friends.contains((int) id)) {
            for (User o : CloudServer.USERS.values()) {
                if (o.id == id) {
                    return o;
                }
            }
        }
        return null;
    }

    private static Object askFriend(Req req, User u) {
        User o = CloudServer.USERS.get(account(req));
        if (o == null || o == u) {
            return fail(2010, "no such account");
        }
        List<Integer> asks = REQUESTS.computeIfAbsent(o.id, k -> new ArrayList<>());
        if (!asks.contains(u.id)) {
            asks.add(u.id);
        }
        return null;
    }

    private static Object agreeFriend(Req req, User u) {
        int other = (int) req.num("userId", 0);
        List<Integer> asks = REQUESTS.get(u.id);
        if (asks == null || !asks.remove((Integer) other)) {
            return fail(2020, "no such request");
        }
        FRIENDS.computeIfAbsent(u.id, k -> new ArrayList<>()).add(other);
        FRIENDS.computeIfAbsent(other, k -> new ArrayList<>()).add(u.id);
        return null;
    }

    interface ReqUserRoute {
        Object handle(Req req, User u) throws Exception;
    }

    static Object withUser(Req req, ReqUserRoute route) throws Exception {
        if (req.user == null) {
            return fail(1, "not signed in");
        }
        return route.handle(req, req.user);
    }
}
