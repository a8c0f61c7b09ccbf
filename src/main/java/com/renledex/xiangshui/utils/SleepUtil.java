/*
 * Gathers the app's shared helpers. It holds the blocking login, which saves account, user,
 * members, devices, scenes and the sleep reminder from several server calls. It stores and looks
 * up description and activity texts and opens content links. It maps device types to names, icons
 * and one-time guide dialogs, builds the connection-status bar, and does small numeric and time
 * conversions. State lives in the application's SharedPreferences, in GlobalInfo statics and in a
 * few static fields here. Every method that calls NetUtils synchronously blocks and has to run off
 * the main thread.
 */
package com.renledex.xiangshui.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.ClockDormancyBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.db.ParseDescription;
import com.renledex.xiangshui.common.server.AnalysisServer;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.activitys.PictureVideoCourseActivity;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.splash.utils.LoginUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * 应用的通用工具：说明网址、登录、设备名称和图标、连接状态条、新手引导、数据换算
 */
public class SleepUtil {

    private static final String TAG = SleepUtil.class.getSimpleName();

    /** 服务器说明信息(URL_DESCRIPTION 的返回) */
    public static final String KEY_DESC = "url_interpretation";
    /** 已从服务器取到说明网址 */
    public static final String KEY_NET_URL = "netURL_2_native";
    /** 活动文本信息(URL_ACTIVITY_TXT_INFOS 的返回) */
    public static final String KEY_WEB_TEXT = "activity_txt_infos";
    /** 新手引导已显示, 后接 NoviceGuideType 的名字 */
    public static final String KEY_NOVICE_GUIDE = "key_novice_guide_";

    /**
     * appNamePlaceHolder replaces this token with the app_name string.
     */
    public static final String APP_NAME_PLACE_HOLDER = "{app_name}";

    /** 确认首页的设备引导后回调 */
    public static ConfirmNoxGuideCallBack confirmNoxGuideCallBack;

    public interface ConnectStatusListener {
        void ConnectStataus(View view);
    }

    public interface ConfirmNoxGuideCallBack {
        void onConfirmCall();
    }

    public interface changeTime {
        void changeTime(boolean isAM);
    }

    public enum NoviceGuideType {
        NOX1_MAIN, NOX1_LIGHT_AND_LIGHTNESS, NOX1_CLOCK,
        NOX2_MAIN, NOX2_W_MAIN, NOX2_ADJUST_VOLUME, NOX2_LIGHT_AND_LIGHTNESS, NOX2_CLOCK_LAZY,
        SA_MAIN, SA_SLEEP_MAIN, SA_CONTROL, SA_ALARM_DETAIL,
        SAB_MAIN, SAB_CONTROL, SAB_ALARM_DETAIL,
        EW201W_CONTROL, EW201W_CLOCK
    }

    /**
     * This is the same object SPUtils uses. Keys written here directly, such as KEY_DESC,
     * "account" and "user_ad", have no user-id prefix, so every account on the device shares them.
     */
    private static SharedPreferences getSp() {
        return SleepaceApplication.getInstance().mSp;
    }

    // ---------------------------------------------------------------- 说明网址和内容

    /**
     * 重新获取说明网址(阻塞). 返回里 data.descriptions 非空时整份保存, 并记下已从网络取到; 保存了才返回 true
     */
    public static boolean reSaveDescURL() {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("channelId", "10000");
        String res = NetUtils.post(WebUrlConfig.URL_DESCRIPTION, args, false);
        LogUtil.log(TAG + " reSaveDescURL res:" + res);
        if (TextUtils.isEmpty(res)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(res);
            JSONObject data = json.optJSONObject("data");
            // The -1 default means a reply without status counts as a failure.
            if (json.optInt("status", -1) == 0 && data != null) {
                JSONArray arr = data.optJSONArray("descriptions");
                if (arr != null && arr.length() > 0) {
                    // The raw reply and the fetched flag are saved in one commit, and
                    // ParseDescription.parseDesc runs after the commit. getDescUrl parses the
                    // saved text again on every lookup.
                    getSp().edit().putString(KEY_DESC, res).putBoolean(KEY_NET_URL, true).commit();
                    ParseDescription.parseDesc();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 说明网址: data.descriptions 里 key 相同的一项的 url, 没有时为 ""
     */
    public static String getDescUrl(String key) {
        String desc = getSp().getString(KEY_DESC, "");
        if (TextUtils.isEmpty(desc) || key == null) {
            return "";
        }
        try {
            // getJSONObject and getJSONArray throw when a key is missing, and the catch then
            // yields "". Within the array the first item whose key matches wins.
            JSONArray arr = new JSONObject(desc).getJSONObject("data").getJSONArray("descriptions");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null && key.equals(item.optString("key"))) {
                    return item.optString("url");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 打开一条内容链接. contentStatus 1 为不可点击; 4 显示标题栏. reqCode > 0 且 context 是 Activity 时等待其返回
     */
    public static void checkContentStatus(Context context, String url, int contentStatus, int reqCode, Object obj) {
        checkContentStatus(context, url, contentStatus, reqCode, obj, 0, null);
    }

    /**
     * 教程: 视频教程(4)在教程页打开, 其它在网页里打开; 外部链接(5)标为站外
     */
    public static void checkContentStatus(Context context, String url, int contentStatus, int reqCode, Object obj,
                                          int courseType, String tutorialId) {
        LogUtil.log(TAG + " checkContentStatus url:" + url + ",status:" + contentStatus + ",courseType:" + courseType);
        // A null context, an empty url or contentStatus 1 does nothing. The four-argument form
        // passes courseType 0 and tutorialId null.
        if (context == null || TextUtils.isEmpty(url) || contentStatus == 1) {
            return;
        }
        Intent intent;
        if (courseType == HomeFragment.VIEDIO_COURSE) {
            intent = new Intent(context, PictureVideoCourseActivity.class);
            intent.putExtra("tutoriaId", tutorialId);
            intent.putExtra("url_content", url);
            // 背景音乐的频道在地址里(musicChannel)
            String channel = Uri.parse(url).getQueryParameter("musicChannel");
            if (!TextUtils.isEmpty(channel) && TextUtils.isDigitsOnly(channel)) {
                intent.putExtra(PictureVideoCourseActivity.CHANNEL_ID, Integer.parseInt(channel));
            }
        } else {
            intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("extra_url", url);
            intent.putExtra("extra_need_host", false);
            intent.putExtra("extra_show", contentStatus == 4);
            intent.putExtra("extra_contentStatus", contentStatus);
            if (courseType == HomeFragment.EXTERNAL_LINK) {
                intent.putExtra("extra_outside_url", 1);
            }
        }
        // startActivityForResult needs an Activity. From any other Context, Android requires
        // FLAG_ACTIVITY_NEW_TASK, and reqCode is ignored.
        if (context instanceof Activity) {
            if (reqCode > 0) {
                ((Activity) context).startActivityForResult(intent, reqCode);
            } else {
                context.startActivity(intent);
            }
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 把文本包成网页: 字号(px), 文字颜色, 底部留白(px)
     */
    public static String getWebViewContent(String str, int textSize, int textColor, int bottom) {
        // Masking drops the alpha byte, so 0xFF336699 becomes "#336699".
        String color = String.format("#%06X", textColor & 0xFFFFFF);
        // str is inserted as is, so any HTML inside it is rendered.
        return "<html><head><meta charset=\"utf-8\"></head><body style=\"margin:0;padding:0 0 " + bottom + "px 0;color:"
                + color + ";font-size:" + textSize + "px;\">" + (str == null ? "" : str) + "</body></html>";
    }

    public static void setWebviewContent(String str, int textColor, int bottom, WebView webView) {
        // The font size is fixed at 16px.
        webView.loadDataWithBaseURL("", getWebViewContent(str, 16, textColor, bottom), "text/html", "utf-8", "");
    }

    /**
     * 把文本里的占位符(map 的 key, 如 "[[value]]")换成对应的值
     */
    public static String setReplaceStr(String str, Map<String, String> map) {
        if (str == null || map == null) {
            return str;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                // Replacements run in the map's iteration order, which for a HashMap is
                // unspecified. Order matters only when one value contains another key.
                str = str.replace(entry.getKey(), entry.getValue());
            }
        }
        return str;
    }

    // ---------------------------------------------------------------- 登录和账号

    /**
     * 账号密码登录(阻塞). 成功时保存账号、用户、成员、设备、场景等, 返回 true;
     * 失败时把状态和错误信息写进 loginArgs. 历史数据条数以 what 6002 (arg1) 发给 handler
     */
    public static boolean CommonLoginMethod(LoginActivity.LoginArgs loginArgs, int status, Context context,
                                            ArrayList<User> members, int go2Where, Handler handler, int count) {
        SharedPreferences sp = getSp();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("account", loginArgs.getAccount());
        args.put("password", loginArgs.getPassword());
        // 服务器信息不对时换地址后重试一次
        for (int i = 0; i < 2; i++) {
            try {
                String callResult = NetUtils.post(WebUrlConfig.URL_LOGIN, args, false);
                LogUtil.log(TAG + " login i:" + i + ",res:" + callResult);
                if (TextUtils.isEmpty(callResult)) {
                    return false;
                }
                JSONObject json = new JSONObject(callResult);
                // Assigning to status, and later to count, changes only the local copies. The
                // caller gets the status through loginArgs and the count through the handler
                // message.
                status = json.optInt("status", -1);
                loginArgs.setStatus(status);
                if (status != 0) {
                    loginArgs.setErrMsg(json.optString("msg"));
                    return false;
                }
                // If "data" is missing, json becomes null and the next line throws, which the
                // catch turns into false.
                json = json.optJSONObject("data");
                JSONObject serverInfo = json.optJSONObject("serverInfo");
                if (serverInfo != null && !JsonParser.parseServerInfo(serverInfo)) {
                    continue;
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("account", loginArgs.getAccount());
                editor.putString("password", loginArgs.getPassword());
                JsonParser.parseVersionInfoData(json);
                GlobalInfo.isFirstLogin = json.optBoolean("firstLogin");
                GlobalInfo.mHaveNewFriendRequest = json.optInt("unReadFriendRequest") > 0;
                GlobalInfo.mUnReadMessage = json.optInt("unReadMessage");
                // logFlag changes only for the strings "true" or "false" in any letter case. Any
                // other value keeps the previous setting.
                if (!json.isNull("logFlag")) {
                    String str = json.optString("logFlag").toLowerCase();
                    if (str.equals("true")) {
                        GlobalInfo.logFlag = true;
                    } else if (str.equals("false")) {
                        GlobalInfo.logFlag = false;
                    }
                }
                JSONObject systemInfo = json.optJSONObject("system");
                if (systemInfo == null) {
                    // A missing "system" block becomes an empty object, so the optString reads
                    // below return "" and "{}" is saved.
                    systemInfo = new JSONObject();
                }
                editor.putString("system", systemInfo.toString());
                editor.commit();
                SetGlobalInfos(systemInfo.optString("sleepSystem"), systemInfo.optString("chunyu3.0"),
                        systemInfo.optString("smplan"), systemInfo.optString("xmly"));
                // 说明网址版本变了才重新获取
                String describ = systemInfo.optString("describe");
                // Before any version has been saved, the default is the version inside the stored
                // descriptions. The new version is saved only when reSaveDescURL stored data, so a
                // failed fetch is tried again on the next login.
                if (!describ.equals(sp.getString("newest_desc_version", ParseDescription.getInfo("version")))) {
                    if (reSaveDescURL()) {
                        sp.edit().putString("newest_desc_version", describ).commit();
                    }
                }
                // 睡眠建议
                String adviceVersion = systemInfo.optString("adviceCommentVersion");
                if (!TextUtils.isEmpty(adviceVersion)) {
                    try {
                        AnalysisServer analysisServer = new AnalysisServerImpi();
                        // A non-numeric version makes parseInt throw here, and this inner catch
                        // lets the login go on.
                        analysisServer.DownCommentDataFromServer(Integer.parseInt(adviceVersion));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // When this is true, members go into the caller's list and the first one becomes
                // the current user, and "userInfo" is saved only when there is at most one member.
                // Otherwise loadUserData fills the GlobalInfo state.
                if (json.optBoolean("fistLogin2")) {
                    JSONArray jsMem = json.optJSONArray("members");
                    final int len = jsMem == null ? 0 : jsMem.length();
                    for (int k = 0; k < len; k++) {
                        members.add(JsonParser.parseUserInfo(jsMem.getJSONObject(k)));
                    }
                    if (members.size() > 0) {
                        GlobalInfo.setCurrentUser(members.get(0));
                        if (len <= 1) {
                            sp.edit().putString("userInfo", members.get(0).getJsonString()).commit();
                        }
                    }
                } else {
                    loadUserData(json, context);
                }

                // getUserAd receives the same login args, with channelId added to its own copy.
                getUserAd(args);
                getAllSaxTimingList();
                // These lines read GlobalInfo.user, so they rely on one of the branches above
                // having set a current user.
                SleepaceApplication.getInstance().setCurrentUserMemberID(GlobalInfo.user.getUserId());
                SleepaceApplication.getInstance().setCurrentUserSex(GlobalInfo.user.gender);
                HistoryDataServer historyDataServer = new HistoryDataServer();
                historyDataServer.downloadDemoDataSync(GlobalInfo.user.getUserId());
                count = historyDataServer.getHistorySize(GlobalInfo.user.getUserId());
                if (handler != null) {
                    // The message uses what 6002 with the record count in arg1.
                    handler.obtainMessage(6002, count, 0).sendToTarget();
                }
                // 设备列表版本变了才重新解析
                String serverDeviceVersion = systemInfo.optString("deviceListVersion");
                String lang = LanguageUtil.getLanguage(context);
                String currentVersion = sp.getString("device_version_code" + lang, "");
                // The full login reply is saved per language on every login, but the device list
                // is parsed again only when deviceListVersion differs. The version is stored after
                // parsing succeeds, so if parsing throws the version stays old and the parse is
                // retried next time.
                sp.edit().putString("server_infos" + lang, callResult).commit();
                if (!currentVersion.equals(serverDeviceVersion)) {
                    JsonParser.parseSelectDevicesInfos(callResult);
                    sp.edit().putString("device_version_code" + lang, serverDeviceVersion).commit();
                }
                saveWebTextInfos(NetUtils.post(WebUrlConfig.URL_ACTIVITY_TXT_INFOS, null));
                SleepaceApplication.getInstance().checkTimezone();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.log(TAG + " login fail:" + e.getMessage());
                return false;
            }
        }
        // Reached only when both passes ended in continue.
        return false;
    }

    /**
     * 登录返回的用户、成员、平台, 以及设备、场景和睡眠提醒
     */
    private static void loadUserData(JSONObject json, Context context) throws Exception {
        SharedPreferences.Editor editor = getSp().edit();
        JSONObject data = json.optJSONObject("user");
        // A missing "user" object throws here, and CommonLoginMethod turns that into a failed
        // login.
        editor.putString("userInfo", data.toString()).commit();
        GlobalInfo.setCurrentUser(JsonParser.parseUserInfo(data));
        JSONObject userExt = json.optJSONObject("userExt");
        // Without userExt, or without temperatureType, the unit defaults to 1, which getTempUnit
        // treats as Celsius.
        SPUtils.saveWithUserId("the_temperature_unit", userExt == null ? 1 : userExt.optInt("temperatureType", 1));
        JSONArray jfriends = json.optJSONArray("friends");
        // Friends are saved only when the list is non-empty, so an empty reply leaves the earlier
        // list stored.
        if (jfriends != null && jfriends.length() > 0) {
            SPUtils.saveWithUserId("friends", jfriends.toString());
        }
        // Clearing first keeps a repeated login from duplicating members, and each parsed member
        // gets userGroup 2.
        GlobalInfo.members.clear();
        JSONArray jmembers = json.optJSONArray("members");
        final int mcount = jmembers == null ? 0 : jmembers.length();
        for (int i = 0; i < mcount; i++) {
            User m = JsonParser.parseUserInfo(jmembers.getJSONObject(i));
            m.userGroup = 2;
            GlobalInfo.members.add(m);
        }
        if (mcount > 0) {
            editor.putString("members", jmembers.toString()).commit();
        }
        JSONArray jPlatforms = json.optJSONArray("thirdPlatform");
        final int pcount = jPlatforms == null ? 0 : jPlatforms.length();
        for (int i = 0; i < pcount; i++) {
            // Platforms are added to the current user's list, and "platforms" is saved only when
            // the reply has some.
            GlobalInfo.user.platforms.add(JsonParser.parsePlatform(jPlatforms.getJSONObject(i)));
        }
        if (pcount > 0) {
            editor.putString("platforms", jPlatforms.toString()).commit();
        }

        // 设备, Nox 的小夜灯设置
        String deviceRes = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null, false);
        LogUtil.log(TAG + " login deviceRes:" + deviceRes);
        if (deviceRes != null) {
            JSONObject jDevice = new JSONObject(deviceRes);
            if (jDevice.optInt("status") == 0) {
                JSONArray jsonArr = jDevice.optJSONArray("data");
                String deviceInfo = jsonArr == null ? "" : jsonArr.toString();
                SPUtils.saveWithUserId("deviceInfo", deviceInfo);
                JsonParser.parseDeviceInfo(deviceInfo, false);
                // Iterating over a copy keeps changes to the user's device list during the
                // blocking calls from disturbing the loop.
                for (Device device : new ArrayList<Device>(GlobalInfo.user.getDevices())) {
                    // Types 2, 11 and 12 are cast to Nox, and each gets its own blocking request.
                    // A null config is stored as "".
                    if (device.deviceType == 2 || device.deviceType == 11 || device.deviceType == 12) {
                        Nox nox = (Nox) device;
                        Map<String, Object> param = new HashMap<String, Object>();
                        param.put("deviceId", nox.deviceId);
                        String config = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, param);
                        nox.smallLight = JsonParser.parseNoxLightConfig(config);
                        SPUtils.saveWithUserId(nox.deviceId + "_key_small_light_config", config == null ? "" : config);
                    }
                }
                LoginUtils.getGestureSetting();
            }
        }
        // Runs even when the device request failed and when userExt is null.
        JsonParser.parseNoxInfo(userExt);

        // 场景
        SceneUtils.parseCompositeInfo(NetUtils.post(WebUrlConfig.URL_COMPOSITE, null));

        // 睡眠提醒
        String res = NetUtils.post(WebUrlConfig.URL_GET_SLEEP_CONFIG, null, false);
        if (!TextUtils.isEmpty(res)) {
            JSONObject jConfig = new JSONObject(res);
            // A remind object is used only when status is 0 and data holds a "remind" entry.
            JSONObject jRemind = jConfig.optInt("status") == 0 && jConfig.optJSONObject("data") != null
                    ? jConfig.optJSONObject("data").optJSONObject("remind") : null;
            if (jRemind != null) {
                GlobalInfo.sleepConfig.sleepRemind = JsonParser.parseSleepRemind(jRemind);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, GlobalInfo.sleepConfig.sleepRemind.startHour);
                calendar.set(Calendar.MINUTE, GlobalInfo.sleepConfig.sleepRemind.startMinute);
                // A repeating reminder (weekday > 0) is always scheduled. A one-time reminder is
                // scheduled only if today's time has not passed. The config is saved locally in
                // both cases.
                if (GlobalInfo.sleepConfig.sleepRemind.getWeekday() > 0 || calendar.getTimeInMillis() >= System.currentTimeMillis()) {
                    SleepRemindHelper.setRemind(context, GlobalInfo.sleepConfig.sleepRemind);
                }
                SleepRemindHelper.saveConfig2Local(GlobalInfo.sleepConfig.sleepRemind);
            }
        }
    }

    /**
     * 登录返回的系统开关
     */
    public static void SetGlobalInfos(String sleepSystem, String chunyu, String smplan, String xmly) {
        GlobalInfo.sleepSystem = sleepSystem;
        GlobalInfo.chunyu = chunyu;
        GlobalInfo.smplan = smplan;
        GlobalInfo.xmly = xmly;
    }

    /**
     * 获取用户广告(阻塞), 成功时整份保存到 user_ad
     */
    public static void getUserAd(HashMap<String, Object> args) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (args != null) {
            // The args are copied, so adding channelId never changes the caller's map.
            params.putAll(args);
        }
        params.put("channelId", "10000");
        String res = NetUtils.post(WebUrlConfig.URL_GET_USER_AD, params);
        LogUtil.log(TAG + " getUserAd res:" + res);
        try {
            if (!TextUtils.isEmpty(res) && new JSONObject(res).optInt("status", -1) == 0) {
                getSp().edit().putString("user_ad", res).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取各香薰灯(23/24)的定时开启列表并保存(阻塞)
     */
    public static void getAllSaxTimingList() {
        for (Device device : new ArrayList<Device>(GlobalInfo.user.getDevices())) {
            // Only devices for which isNoxSaW or isNoxSaB is true are queried, each with its own
            // blocking request.
            if (!DeviceType.isNoxSaW(device.deviceType) && !DeviceType.isNoxSaB(device.deviceType)) {
                continue;
            }
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("deviceType", device.deviceType);
            args.put("deviceId", device.deviceId);
            String res = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST, args);
            try {
                if (!TextUtils.isEmpty(res) && new JSONObject(res).optInt("status", -1) == 0) {
                    // The key depends on the device type, not the device id, so with two devices
                    // of one type the later reply replaces the earlier one.
                    SPUtils.saveWithUserId("key_aroma_timing_open_list" + device.deviceType, res);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存活动文本信息
     */
    public static void saveWebTextInfos(String res) {
        try {
            if (!TextUtils.isEmpty(res) && new JSONObject(res).optInt("status", -1) == 0) {
                getSp().edit().putString(KEY_WEB_TEXT, res).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- 应用和设备

    /**
     * Nox 返回的异常状态: 12 设备离线, 13 设备升级中, 15 设备忙
     */
    public static void checkNoxStatus(Context context, int status) {
        // Any status other than 12, 13 or 15 shows nothing.
        switch (status) {
            case 12:
                DialogUtil.showTips(context, R.string.nox_status_offline);
                break;
            case 13:
                DialogUtil.showTips(context, R.string.nox_status_upgrading);
                break;
            case 15:
                DialogUtil.showTips(context, R.string.nox_status_busy);
                break;
            default:
                break;
        }
    }

    /**
     * 把文本里的 {app_name} 换成应用名
     */
    public static String appNamePlaceHolder(Context context, String str) {
        if (str == null) {
            return null;
        }
        return str.replace(APP_NAME_PLACE_HOLDER, context.getString(R.string.app_name));
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getVerCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Returns 0 when the package lookup fails, and getVerName returns "" in that case.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVerName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns null when the service, the process list or a matching pid is missing.
        List<ActivityManager.RunningAppProcessInfo> infos = am == null ? null : am.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * 应用有打开的界面
     */
    public static boolean isAppRunning(Context context) {
        // Relies on the application's record of the current activity, which is null when no screen
        // is open.
        return SleepaceApplication.getInstance().currentActivity() != null;
    }

    public static boolean isSimpleChinese() {
        return "zh-cn".equals(getLanguage());
    }

    /**
     * 服务器用的语言码: "zh-cn" 简体, "zh-tw" 繁体, 其它为语言码 (如 "en")
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // For example, zh_TW and zh_HK give "zh-tw", zh_CN gives "zh-cn" and en_US gives "en".
        // Lowercasing with Locale.US keeps the result independent of the device locale's case
        // rules.
        String language = locale.getLanguage().toLowerCase(Locale.US);
        if ("zh".equals(language)) {
            String country = locale.getCountry().toLowerCase(Locale.US);
            boolean traditional = "tw".equals(country) || "hk".equals(country) || "Hant".equals(locale.getScript());
            return traditional ? "zh-tw" : "zh-cn";
        }
        return language;
    }

    /**
     * 三星 Note3 (SM-N900*): 打开蓝牙后返回 RESULT_CANCELED
     */
    public static boolean isSamsungNote3() {
        return Build.MODEL != null && Build.MODEL.startsWith("SM-N900");
    }

    /**
     * Types 16 and 17 share a name, and an unknown type gives "" without a resource lookup.
     */
    public static String getDeviceTypeName(int deviceType) {
        Context context = SleepaceApplication.getInstance();
        int resId;
        switch (deviceType) {
            case -1: resId = R.string.phone_name; break;
            case 1: resId = R.string.device_name_reston; break;
            case 9: resId = R.string.device_name_reston_z2; break;
            case 22: resId = R.string.device_name_reston_z4; break;
            case 3: resId = R.string.device_name_pillow; break;
            case 10: resId = R.string.device_name_sleepdot; break;
            case 16:
            case 17: resId = R.string.device_name_sleepdot_b502t; break;
            case 18: resId = R.string.device_name_patch; break;
            case 2: resId = R.string.nox; break;
            case 11: resId = R.string.nox2; break;
            case 12: resId = R.string.nox2w_pname; break;
            case 23: resId = R.string.sa1001_name1; break;
            case 24: resId = R.string.sa1001_2_name1; break;
            case 30: resId = R.string.device_name_ew201w; break;
            default: return "";
        }
        return context.getString(resId);
    }

    /**
     * 设备列表图标
     */
    public static int[] getDeviceIconByType(short deviceType) {
        // Types 1 and 9, and 16 and 17, share icons, and an unknown type gets the "none" drawable.
        // The result is always a one-element array.
        int resId;
        switch (deviceType) {
            case -1: resId = R.drawable.rb_monitordevice_phone; break;
            case 1:
            case 9: resId = R.drawable.rb_monitordevice_reston; break;
            case 22: resId = R.drawable.rb_monitordevice_z400; break;
            case 3: resId = R.drawable.rb_monitordevice_pillow; break;
            case 10: resId = R.drawable.rb_monitordevice_sleepdot; break;
            case 16:
            case 17: resId = R.drawable.rb_monitordevice_sleepdot2; break;
            case 2: resId = R.drawable.rb_sleephelperdevice_nox1; break;
            case 11: resId = R.drawable.rb_sleephelperdevice_nox2; break;
            case 12: resId = R.drawable.rb_sleephelperdevice_nox2w; break;
            case 23: resId = R.drawable.rb_sleephelperdevice_noxsaw; break;
            case 24: resId = R.drawable.rb_sleephelperdevice_noxsab; break;
            case 30: resId = R.drawable.rb_sleephelperdevice_ew201w; break;
            default: resId = R.drawable.rb_monitordevice_none; break;
        }
        return new int[]{resId};
    }

    /**
     * 添加设备时的设备图片, 0 为没有
     */
    public static int getSelectDeviceIconByType(short deviceType) {
        switch (deviceType) {
            case 1:
            case 9: return R.drawable.device_pic_reston_id;
            case 22: return R.drawable.device_pic_reston_z400t_id;
            case 3: return R.drawable.device_pic_xiangshuipillow_id;
            case 10: return R.drawable.device_pic_dot_dotid;
            case 16:
            case 17: return R.drawable.device_pic_dot2_dot2id;
            case 11:
            case 12: return R.drawable.device_pic_nox2_nox2id;
            case 23: return R.drawable.device_pic_aroma_sa1001_id;
            case 24: return R.drawable.device_pic_aroma_sa1001_2_id;
            case 30: return R.drawable.ew201w_pic_id;
            default: return 0;
        }
    }

    /**
     * 闹钟列表里的设备图标
     */
    public static int getClockDeviceIcon(short deviceType) {
        // Takes the single element that getDeviceIconByType returns.
        return getDeviceIconByType(deviceType)[0];
    }

    public static String getProductName(short deviceType) {
        return getDeviceTypeName(deviceType);
    }

    public static String getProductName(short deviceType, int deviceSupportType) {
        return getProductName(deviceType);
    }

    /**
     * 通过蓝牙配置 Wi-Fi 的设备: Nox2W, 香薰灯 W, 唤醒灯
     */
    public static boolean isBleConfigWifiDevice(short deviceType) {
        return deviceType == 12 || deviceType == 23 || deviceType == 30;
    }

    /**
     * 打开设备连接失败原因的说明页
     */
    public static void deviceConnFailReasonH5(Activity activity, short deviceType) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("extra_describe_url", true);
        intent.putExtra("extra_url", DialogUtil.getConnectFialUrl(deviceType));
        intent.putExtra("extra_need_host", false);
        intent.putExtra("extra_show", false);
        activity.startActivity(intent);
    }

    // ---------------------------------------------------------------- 界面

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the platform's status_bar_height dimension, and returns 0 when it isn't found.
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * 图片占满屏宽, 高度按图的宽高比
     */
    public static void MeasureIv(Activity activity, ImageView iv, int drawable) {
        Drawable d = activity.getResources().getDrawable(drawable);
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as plain colors, report -1 and leave the view
        // unchanged.
        if (dw <= 0 || dh <= 0) {
            return;
        }
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams params = iv.getLayoutParams();
        if (params == null) {
            // For example, a 1080px screen with a 750x1334 image gives 1080 * 1334 / 750 =
            // 1920.96, truncated to 1920.
            params = new ViewGroup.LayoutParams(width, width * dh / dw);
        } else {
            params.width = width;
            params.height = width * dh / dw;
        }
        iv.setLayoutParams(params);
    }

    /**
     * 设备连接状态条: 0 已连接(隐藏), 1 未连接, 2 连接中, 3 蓝牙未开(或无网络), 5 Wi-Fi 未开.
     * 界面放进 container 后交给 listener 设置
     */
    public static void setView(Activity activity, FrameLayout container, int style, ConnectStatusListener listener) {
        if (activity == null || container == null) {
            return;
        }
        // Style 0 hides the bar, 2 shows the loading layout and 5 the Wi-Fi layout. Every other
        // value, including 1, 3 and unknown ones, shows the Bluetooth layout.
        if (style == 0) {
            container.setVisibility(View.GONE);
            return;
        }
        int layout;
        if (style == 2) {
            layout = R.layout.view_loading;
        } else if (style == 5) {
            layout = R.layout.view_nox_color_set_wifi_unconnect;
        } else {
            layout = R.layout.view_nox_color_set_ble_unconnect;
        }
        // Clearing first makes repeated calls replace the bar instead of stacking copies.
        container.removeAllViews();
        // Inflating with attachToRoot false keeps the container's layout params and adds the view
        // explicitly.
        View view = LayoutInflater.from(activity).inflate(layout, container, false);
        container.addView(view);
        container.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.ConnectStataus(view);
        }
    }

    /**
     * 设备界面的新手引导, 每种引导只显示一次. from 为所在界面, 没有要显示的引导时返回 null
     */
    public static CommonDialog showNoviceGuide(String from, Activity activity, Device device) {
        if (device == null) {
            return null;
        }
        short type = device.deviceType;
        NoviceGuideType guide = null;
        // from must be one of three exact screen names. Any other name leaves guide null, and the
        // method returns null.
        if ("SleepActivity".equals(from)) {
            if (DeviceType.isNox1(type)) {
                guide = NoviceGuideType.NOX1_LIGHT_AND_LIGHTNESS;
            } else if (DeviceType.isNox2B(type) || DeviceType.isNox2W(type)) {
                guide = NoviceGuideType.NOX2_ADJUST_VOLUME;
            } else if (DeviceType.isNoxSaW(type) || DeviceType.isNoxSaB(type)) {
                guide = NoviceGuideType.SA_SLEEP_MAIN;
            }
        } else if ("DevicesControlCenterActivity".equals(from)) {
            if (DeviceType.isNox1(type)) {
                guide = NoviceGuideType.NOX1_LIGHT_AND_LIGHTNESS;
            } else if (DeviceType.isNox2B(type) || DeviceType.isNox2W(type)) {
                guide = NoviceGuideType.NOX2_LIGHT_AND_LIGHTNESS;
            } else if (DeviceType.isNoxSaW(type)) {
                guide = NoviceGuideType.SA_CONTROL;
            } else if (DeviceType.isNoxSaB(type)) {
                guide = NoviceGuideType.SAB_CONTROL;
            } else if (DeviceType.isEW201W(type)) {
                guide = NoviceGuideType.EW201W_CONTROL;
            }
        } else if ("ClockListActivity".equals(from)) {
            if (DeviceType.isNox1(type)) {
                guide = NoviceGuideType.NOX1_CLOCK;
            } else if (DeviceType.isNox2B(type) || DeviceType.isNox2W(type)) {
                guide = NoviceGuideType.NOX2_CLOCK_LAZY;
            } else if (DeviceType.isNoxSaW(type)) {
                guide = NoviceGuideType.SA_ALARM_DETAIL;
            } else if (DeviceType.isNoxSaB(type)) {
                guide = NoviceGuideType.SAB_ALARM_DETAIL;
            } else if (DeviceType.isEW201W(type)) {
                guide = NoviceGuideType.EW201W_CLOCK;
            }
        }
        return showGuideOnce(activity, guide, null);
    }

    /**
     * 新绑定的助眠设备在首页的引导, 确认后回调 confirmNoxGuideCallBack
     */
    public static CommonDialog showNoxGuideDialog(String from, Activity activity, Device device) {
        if (device == null) {
            return null;
        }
        NoviceGuideType guide = null;
        // Types 30 and any unlisted type leave guide null, and no dialog is shown.
        switch (device.deviceType) {
            case 2: guide = NoviceGuideType.NOX1_MAIN; break;
            case 11: guide = NoviceGuideType.NOX2_MAIN; break;
            case 12: guide = NoviceGuideType.NOX2_W_MAIN; break;
            case 23: guide = NoviceGuideType.SA_MAIN; break;
            case 24: guide = NoviceGuideType.SAB_MAIN; break;
            default: break;
        }
        return showGuideOnce(activity, guide, new DialogUtil.AlertDialogListener() {
            @Override
            public void onConfirm() {
                if (confirmNoxGuideCallBack != null) {
                    confirmNoxGuideCallBack.onConfirmCall();
                }
            }
        });
    }

    private static CommonDialog showGuideOnce(Activity activity, NoviceGuideType guide, DialogUtil.AlertDialogListener listener) {
        if (guide == null || !ActivityUtil.isActivityAlive(activity)
                || SPUtils.getWithUserId(KEY_NOVICE_GUIDE + guide.name(), false)) {
            return null;
        }
        SPUtils.saveWithUserId(KEY_NOVICE_GUIDE + guide.name(), true);
        return DialogUtil.showNoviceGuideV2(activity, guide, listener);
    }

    /**
     * 绑定了设备: 首页显示一次它的引导, 它的新手引导重新显示
     */
    public static void setNoxGuideSp(Device device, SharedPreferences sp) {
        if (device == null) {
            return;
        }
        // Stored in a static field on HomeFragment, and the home-guide flag below has no user
        // prefix.
        HomeFragment.bindDevice = device;
        sp.edit().putBoolean("key_home_guide_" + device.deviceType, true).commit();
        initGuideDialogSp(device);
    }

    /**
     * 清除设备的新手引导已显示标记
     */
    public static void initGuideDialogSp(Device device) {
        if (device == null) {
            return;
        }
        // Prefixes are matched against the enum names. Type 11 clears the four NOX2_ guides except
        // NOX2_W_MAIN. "SA_" for type 23 does not match "SAB_" names but does match SA_SLEEP_MAIN,
        // which type 24 also clears.
        String[] prefixes;
        switch (device.deviceType) {
            case 2: prefixes = new String[]{"NOX1_"}; break;
            case 11: prefixes = new String[]{"NOX2_MAIN", "NOX2_ADJUST", "NOX2_LIGHT", "NOX2_CLOCK"}; break;
            case 12: prefixes = new String[]{"NOX2_W_", "NOX2_ADJUST", "NOX2_LIGHT", "NOX2_CLOCK"}; break;
            case 23: prefixes = new String[]{"SA_"}; break;
            case 24: prefixes = new String[]{"SAB_", "SA_SLEEP_MAIN"}; break;
            case 30: prefixes = new String[]{"EW201W_"}; break;
            default: return;
        }
        for (NoviceGuideType type : NoviceGuideType.values()) {
            for (String prefix : prefixes) {
                if (type.name().startsWith(prefix)) {
                    SPUtils.removeWithUserId(KEY_NOVICE_GUIDE + type.name());
                }
            }
        }
    }

    // ---------------------------------------------------------------- 数据

    /**
     * 解析设备设置(setting/info/v2)里的中心键: data.button 的 deviceId、seqid、settingItem、userId
     * 存为 key_center_key_*<类型>, settingValue (如 "light,aroma") 存为 key_center_key_value<类型> ("true,false,true")
     */
    public static void parseSetInfos(String json, short type) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.optJSONObject("data");
            JSONObject button = data == null ? null : data.optJSONObject("button");
            // A missing status counts as a failure. Nothing is written unless a "button" object is
            // present.
            if (root.optInt("status", -1) != 0 || button == null) {
                return;
            }
            SPUtils.saveWithUserId("key_center_key_deviceid" + type, button.optString("deviceId"));
            SPUtils.saveWithUserId("key_center_key_seqid" + type, button.optLong("seqid"));
            SPUtils.saveWithUserId("key_center_key_setting_item" + type, button.optString("settingItem"));
            SPUtils.saveWithUserId("key_center_key_user_id" + type, button.optInt("userId"));
            String value = button.optString("settingValue");
            if (!TextUtils.isEmpty(value)) {
                // Tokens are matched exactly and written in the fixed order light, music, aroma,
                // so "light,aroma" becomes "true,false,true". An empty settingValue keeps the
                // earlier stored value.
                List<String> items = java.util.Arrays.asList(value.split(","));
                SPUtils.saveWithUserId("key_center_key_value" + type, items.contains("light") + "," + items.contains("music")
                        + "," + items.contains("aroma"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录时长(秒)够一晚: 至少 3 小时
     */
    public static boolean judgeNight(int sec) {
        // Three hours is 10800 seconds, so 10799 is false.
        return sec >= 3 * 60 * 60;
    }

    public static byte[] int2ByteArray(int[] array) {
        if (array == null) {
            return null;
        }
        byte[] bytes = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            // The narrowing cast keeps the low 8 bits, so 200 becomes -56 and 256 becomes 0.
            bytes[i] = (byte) array[i];
        }
        return bytes;
    }

    private static final Random RANDOM = new Random();

    /**
     * 0 到 max-1 的随机数
     */
    public static int GetRandom(int max) {
        // Random.nextInt throws IllegalArgumentException when max is 0 or negative.
        return RANDOM.nextInt(max);
    }

    /**
     * 纵轴最大值: 不小于 max 的 parts 的倍数, 最大值可以落在顶端
     */
    public static int getGraphMaxValueCanMax(int max, int parts) {
        // This is a ceiling division. max 95 with 4 parts gives step 24 and a top of 96, while max
        // 100 gives exactly 100. A max of 0 or less still gives step 1.
        int step = Math.max(1, (max + parts - 1) / parts);
        return step * parts;
    }

    /**
     * 纵轴最大值: min 加上大于 max-min 的 parts 的倍数, 顶端留出空间
     */
    public static int getGraphMaxValue(int min, int max, int parts) {
        // The top always lands strictly above max. For min 20, max 80 and 4 parts, 60 / 4 + 1 =
        // 16, so the top is 20 + 64 = 84. If max is below min, the step is 1.
        int step = Math.max(0, max - min) / parts + 1;
        return min + step * parts;
    }

    /**
     * 温度单位: 1 摄氏, 2 华氏
     */
    public static int getTempUnit() {
        return SPUtils.getWithUserId("the_temperature_unit", 1);
    }

    public static float eTempC2eTempF(float c) {
        // Float arithmetic, so 37 gives 98.6.
        return c * 9 / 5 + 32;
    }

    // ---------------------------------------------------------------- 时间和闹钟

    /**
     * 保存唤醒灯时钟休眠时段
     */
    public static void localClockDormancyTime(ClockDormancyBean bean) {
        if (bean != null) {
            // Always stored under device type 30, whatever device the bean came from.
            SPUtils.saveWithUserIdAndDeviceType((short) 30, "key_clock_dormancy_time", new Gson().toJson(bean));
        }
    }

    /**
     * 12 小时制的小时轮在 11 和 12 之间(位置 10 和 11)滚过时切换上下午
     */
    public static void ScrollAPM(int idx, int lastPos, int apmItem, WheelView apm, changeTime listener) {
        // Either crossing flips the AM/PM wheel. Going from position 10 to 11 with AM (item 0)
        // selects item 1 and calls the listener with isAM false.
        if ((lastPos == 10 && idx == 11) || (lastPos == 11 && idx == 10)) {
            int item = apmItem == 0 ? 1 : 0;
            apm.setCurrentItem(item);
            if (listener != null) {
                listener.changeTime(item == 0);
            }
        }
    }

    /**
     * 闹钟时间, 智能唤醒时为唤醒范围 "HH:mm-HH:mm"
     */
    public static CharSequence getAlarmRange(SceneAlarmClock clock) {
        if (clock.smartFlag != 1 || clock.smartOffset <= 0) {
            return getAlarmEndTime(clock);
        }
        int end = clock.startHour * 60 + clock.startMinute;
        // Adding 1440 before the modulo wraps past midnight. 06:30 with offset 45 gives 345,
        // "05:45-06:30", and 00:10 with offset 30 gives 1420, "23:40-00:10".
        int start = (end - clock.smartOffset + 24 * 60) % (24 * 60);
        return TimeUtill.formatMinute(start / 60, start % 60) + "-" + getAlarmEndTime(clock);
    }

    public static CharSequence getAlarmEndTime(SceneAlarmClock clock) {
        return TimeUtill.formatMinute(clock.startHour, clock.startMinute);
    }

    /**
     * 当前时间, 精度按 pattern (如 "yyyy-MM-dd HH:mm:ss" 到秒)
     */
    public static Date getCurrentTime(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        try {
            // Formatting and parsing back cuts the time down to the pattern's precision, so
            // "yyyy-MM-dd" gives today's midnight in the default zone. If parsing fails, the
            // full-precision current time is returned.
            return format.parse(format.format(new Date()));
        } catch (Exception e) {
            return new Date();
        }
    }
}
