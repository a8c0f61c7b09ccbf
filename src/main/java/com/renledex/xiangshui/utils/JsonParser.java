/*
 * Converts server responses and cached JSON into the app's model objects, and writes many results
 * straight into shared state: the global user, member, clock and version holders, the home
 * screen's static scene lists, and plain or per-user preference keys. Most parsers read with
 * org.json's opt getters, so absent keys become 0, empty strings or a given default rather than
 * errors; a few decode whole objects with Gson. Device parsing drives album parsing and version
 * bookkeeping: each Nox2W device's album array is converted and cached, and every device writes
 * its installed version into the shared version record that parseVersionInfo fills with the
 * offered version. Some methods read back what earlier calls stored, such as the aroma timer list
 * and the cached device version, so the key strings must stay the same on the writing and reading
 * side.
 */
package com.renledex.xiangshui.utils;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.AllSceneMusicData;
import com.renledex.xiangshui.common.bean.DeviceListBean;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.bean.SelectDeviceBean;
import com.renledex.xiangshui.common.bean.SleepHelperConfig;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxClockSleep;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devices.bean.RecordListBean;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.bean.LoginResultBean;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; apart from the constant TAG, the public allSceneMusicData list is the
 * only field, and it is mutable shared state.
 */
public class JsonParser {

    private static final String TAG = JsonParser.class.getSimpleName();

    /**
     * Returns true only when the api host equals SERVER_HOST. Any other host reconfigures the URLs
     * through TestModelUtils.changeURLArgs and returns false. A null api throws
     * NullPointerException at equals; the JSONObject overload below checks for the key before it
     * gets here.
     */
    public static boolean parseServerInfo(LoginResultBean.ServerInfo serverData) {
        String apiUrl = serverData.getApi();
        if (apiUrl.equals(WebUrlConfig.SERVER_HOST)) {
            return true;
        } else {
            // The argument is 8 when the api equals SERVER_HOST_CHINA and 10 for every other host;
            // a TestModelUtils built with a null argument applies it.
            int apType;
            if(apiUrl.equals(WebUrlConfig.SERVER_HOST_CHINA)){
                apType = 8;
            }else{
                apType = 10;
            }
            TestModelUtils t = new TestModelUtils(null);
            t.changeURLArgs(apType);
        }
        return false;
    }

    /**
     * Joins the values with commas and no trailing separator, e.g. {3, 5, 7} gives "3,5,7" and an
     * empty array gives "". replaceStringWithArray reads this format back.
     */
    public static String replaceArrayWithString(int[] array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            // The index check keeps the comma off the last element, so the output needs no
            // trimming afterwards.
            if (i != array.length - 1) {
                sb.append(array[i] + ",");
            } else {
                sb.append(array[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a User from one account or member object; absent keys leave numbers at 0 and strings
     * empty, because optInt and optString supply those defaults.
     */
    public static User parseUserInfo(JSONObject jUD) {
        User userInfo = new User();
        // "userId" wins when both ids are present and "memberId" is the fallback; with neither key
        // the id keeps the User default.
        if (jUD.has("userId")) {
            userInfo.setUserId(jUD.optInt("userId"));
        } else if (jUD.has("memberId")) {
            userInfo.setUserId(jUD.optInt("memberId"));
        }
        userInfo.email = jUD.optString("email");
        userInfo.emailStatus = jUD.optInt("emailStatus");
        userInfo.nickname = jUD.optString("nickname");
        userInfo.remarkName = jUD.optString("remarkName");
        userInfo.gender = jUD.optInt("gender");
        userInfo.height = jUD.optInt("height");
        userInfo.weight = jUD.optInt("weight");
        userInfo.birthday = jUD.optString("birthday");
        userInfo.mobile = jUD.optString("mobile");
        userInfo.mobileStatus = jUD.optInt("mobileStatus");
        String photoUrl = jUD.optString("avatar");
        // A relative avatar path is prefixed with URL_PHOTO_LITE, e.g. "a/b.png" becomes
        // URL_PHOTO_LITE + "a/b.png"; values that already start with "http", and empty values, are
        // kept as they are.
        if (!TextUtils.isEmpty(photoUrl) && !photoUrl.startsWith("http")) {
            photoUrl = WebUrlConfig.URL_PHOTO_LITE + photoUrl;
        }
        userInfo.avatar = photoUrl;
        return userInfo;
    }

    /**
     * 这个是主账号的家庭成员信息
     */
    public static void parseMembers(JSONArray jMembers) {
        // Clearing first makes each call replace the member list rather than merge into it; a null
        // array leaves it empty. Each entry gets userGroup 2 after parseUserInfo, overriding
        // whatever the User default was.
        GlobalInfo.members.clear();
        int memberCount = jMembers == null ? 0 : jMembers.length();
        for (int i = 0; i < memberCount; i++) {
            JSONObject jUD = jMembers.optJSONObject(i);
            User userInfo = parseUserInfo(jUD);
            userInfo.userGroup = 2; //成员
            GlobalInfo.members.add(userInfo);
        }
    }

    /**
     * 解析用户关联的第三方平台信息
     *
     * @param jplatforms
     */
    public static void parsePlatforms(JSONArray jplatforms){
        // Replaces the current user's platform list in place, so GlobalInfo.user must already
        // exist; a null array simply empties the list.
        GlobalInfo.user.platforms.clear();
        int platformCount = jplatforms == null ? 0 : jplatforms.length();
        for(int i=0;i<platformCount;i++){
            JSONObject jp = jplatforms.optJSONObject(i);
            User.ThirdPlatform p = parsePlatform(jp);
            GlobalInfo.user.platforms.add(p);
        }
    }

    public static User.ThirdPlatform parsePlatform(JSONObject jp){
        // Missing keys get opt defaults; a null object throws NullPointerException here.
        User.ThirdPlatform p = new User.ThirdPlatform();
        p.account = jp.optString("account");
        p.createTime = jp.optString("createTime");
        p.nickname = jp.optString("nickname");
        p.otherInfo = jp.optString("otherInfo");
        p.platform = jp.optInt("platform");
        p.uid = jp.optString("uid");
        p.userId = jp.optInt("userId");
        return p;
    }



    public static void parseVersionInfoData(JSONObject parentObj) throws JSONException {
        // A null parent is logged and skipped. An absent or empty "deviceVersions" array is also
        // only logged, leaving every stored version record as it was.
        if (parentObj == null) {
            LogUtil.logE("父节点是空的，不解析升级信息");
            return;
        }

        JSONArray jmData = parentObj.optJSONArray("deviceVersions");
        if (jmData != null && jmData.length() > 0) {
            parseVersionInfoArray(jmData);
        } else {
            LogUtil.logTemp(TAG + "   获取的固件版本升级信息是空的");
        }
    }


    public static void parseVersionInfoArray(String jData) throws JSONException{
        // Text that is not a JSON array throws JSONException here. The array overload treats null
        // as empty and passes each element, nulls included, to parseVersionInfo, which logs and
        // skips nulls.
        JSONArray jarr = new JSONArray(jData);
        parseVersionInfoArray(jarr);
    }
    public static void parseVersionInfoArray(JSONArray jarr) throws JSONException{
        int len = jarr == null ? 0 : jarr.length();
        for (int i = 0; i < len; i++) {
            JSONObject jVer = jarr.optJSONObject(i);
            parseVersionInfo(jVer);
        }
    }

    public static void parseVersionInfo(JSONObject jVer) {

        if (jVer != null) {
            // "devType" selects the shared VersionInfo from GlobalInfo.getDeviceVersion.
            // parseDeviceInfo writes the installed version into the same record, so it ends up
            // holding both the current and the offered version.
            short deviceType = (short) jVer.optInt("devType");
            VersionInfo VerInfo = GlobalInfo.getDeviceVersion(deviceType);
            VerInfo.crcBin = jVer.optLong("crcBin");
            VerInfo.crcDes = jVer.optLong("crcDes");
            // "devVer" is read twice, as a float for comparison and as a string for display; when
            // the key is missing optDouble returns NaN, so the code becomes NaN and the name is
            // empty.
            VerInfo.newVerCode = (float) jVer.optDouble("devVer");
            VerInfo.newVerName = jVer.optString("devVer");
            VerInfo.updateInfo = jVer.optString("descr");
            VerInfo.fileUrl = jVer.optString("url");
            VerInfo.fileLen = jVer.optInt("fileLen");
            float forcedVer = (float) jVer.optDouble("forcedVer");
            String extStr = jVer.optString("ext");
            VerInfo.newExt = extStr;
            // updateType becomes 2 only when the forced version equals the new one, e.g. devVer
            // 1.5 and forcedVer 1.5; otherwise the earlier value stays. If both keys are missing
            // both values are NaN, and NaN never equals NaN, so absent data never marks a forced
            // update.
            if (forcedVer == VerInfo.newVerCode) {
                VerInfo.updateType = 2;
            }

            LogUtil.logE(TAG + "parseVersionInfoData" + "  设备类型:" + deviceType + ",升级信息:" + VerInfo);
        } else {
            LogUtil.logE(TAG + "  parseVersionInfoData" + "  空数据，不解析");
        }
    }

    /**
     * Filled only by parseAllSceneMusic, which appends the albums it keeps; no method in this
     * class clears this list.
     */
    public static ArrayList<AllSceneMusicData> allSceneMusicData = new ArrayList<>();

    /**
     * 解析主账号自定义的专辑类型
     *
     * @param jsonArray
     */
    public static void parseSelfDefineAlbums(JSONArray jsonArray) {
        // Each album object is decoded by Gson into a RecordListBean and then converted into a
        // Music entry by addMusic; null elements are skipped.
        int musicCount = jsonArray == null ? 0 : jsonArray.length();
        ArrayList<RecordListBean> list = new ArrayList<>();
        List<Music> musicList = new ArrayList<>();
        Gson gson = new Gson();
        for (int i = 0; i < musicCount; i++) {
            JSONObject j = jsonArray.optJSONObject(i);
            if (j != null) {
                RecordListBean bean = gson.fromJson(j.toString(), RecordListBean.class);
                list.add(bean);
                addMusic(musicList, bean);
            }
        }
        // The converted albums are saved for the user under "key_nox2w_custom_album" only when
        // nothing is stored there yet and at least one album arrived, so an existing saved list is
        // never replaced by later server data.
        String musicString = SPUtils.getWithUserId("key_nox2w_custom_album", "");
        if (TextUtils.isEmpty(musicString)) {
            if (musicCount > 0) {
                //存储本地专辑
                String musicJson = gson.toJson(musicList);
                SPUtils.saveWithUserId("key_nox2w_custom_album", musicJson);
            }
        }
    }


    /**
     * Appends one Music built from the bean as an app-initialised gesture album. The album id must
     * be a decimal integer, or Integer.parseInt throws NumberFormatException and nothing is added.
     */
    public static void addMusic(List<Music> list, RecordListBean bean) {
        Music music = new Music();
        music.getstureAlbumListType = Music.GestureAlbumListType.APP_INIT;

        Music.MusicFromConfigAlbum musicFromConfigAlbum = new Music.MusicFromConfigAlbum();
        music.musicFromConfig = musicFromConfigAlbum;
        musicFromConfigAlbum.id = Integer.parseInt(bean.getAlbumId());

        // The channel id picks the source: 1000 adds the album with no song ids, 10000 and 1001
        // fill customizedAlbumSingleTypeList, and any other value fills list with LOCAL-type
        // single entries.
        if (bean.getChannelId() == 1000) {
            music.musicFrom = Music.MusicFrom.XMLY_ALBUM;
            list.add(music);
        } else if (bean.getChannelId() == 10000) {
            musicFromConfigAlbum.customizedAlbumSingleTypeList = new ArrayList<>();
            music.musicFrom = Music.MusicFrom.CUSTOMIZED_LOCAL;
            // Empty pieces from the split are skipped, so "4,,9" yields ids 4 and 9. A non-numeric
            // piece throws NumberFormatException, and a null id string throws
            // NullPointerException.
            String ids[] = bean.getMusicIds().split(",");
            for (int i = 0; i < ids.length; i++) {
                if(TextUtils.isEmpty(ids[i])){
                    continue;
                }
                Music.MusicFromConfigCustomizedAlbumSingle s = new Music.MusicFromConfigCustomizedAlbumSingle(Integer.parseInt(ids[i]));
                musicFromConfigAlbum.customizedAlbumSingleTypeList.add(s);
            }
            list.add(music);
        } else if (bean.getChannelId() == 1001) {//自定义云音乐
            LogUtil.e(TAG, "设置single list");
            music.musicFrom = Music.MusicFrom.CUSTOMIZED_XMLY_ALBUM;
            musicFromConfigAlbum.customizedAlbumSingleTypeList = new ArrayList<>();
            // Splitting and skipping work exactly as in the 10000 branch; only the musicFrom value
            // differs.
            String ids[] = bean.getMusicIds().split(",");
            for (int i = 0; i < ids.length; i++) {
                if(TextUtils.isEmpty(ids[i])){
                    continue;
                }
                Music.MusicFromConfigCustomizedAlbumSingle s = new Music.MusicFromConfigCustomizedAlbumSingle(Integer.parseInt(ids[i]));
                musicFromConfigAlbum.customizedAlbumSingleTypeList.add(s);
            }
            list.add(music);
        } else {
            musicFromConfigAlbum.list = new ArrayList<>();
            music.musicFrom = Music.MusicFrom.SLEEPACE_ALBUM;
            // Same splitting again, but the entries go into list instead of
            // customizedAlbumSingleTypeList, each tagged MusicFromConfigSleepaceSingleType.LOCAL.
            String ids[] = bean.getMusicIds().split(",");
            for (int i = 0; i < ids.length; i++) {
                if(TextUtils.isEmpty(ids[i])){
                    continue;
                }
                Music.MusicFromConfigSleepaceSingle s = new Music.MusicFromConfigSleepaceSingle(Music.MusicFromConfigSleepaceSingle.MusicFromConfigSleepaceSingleType.LOCAL, Integer.parseInt(ids[i]));
                musicFromConfigAlbum.list.add(s);
            }
            list.add(music);
        }

    }


    /***
     * 获取设备的信息
     *
     * @param deviceInfo
     * @param isOffline  是否是旧设备信息(true，可能是断网情况下读取的信息)
     * @throws JSONException
     */
    public static void parseDeviceInfo(String deviceInfo, boolean isOffline) throws JSONException {


        // A null or empty string leaves the device list untouched. Otherwise the user's devices
        // are cleared before the text is parsed, so text that is not a JSON array leaves the list
        // empty and throws JSONException.
        if (!TextUtils.isEmpty(deviceInfo)) {
            GlobalInfo.user.clearDevice();
            JSONArray jDevices = new JSONArray(deviceInfo);
            int deviceCount = jDevices == null ? 0 : jDevices.length();
            for (int i = 0; i < deviceCount; i++) {
                // getJSONObject throws when an element is not an object, which stops the loop with
                // the earlier devices already added.
                JSONObject jDevice = jDevices.getJSONObject(i);
                short deviceType = (short) jDevice.optInt("deviceType");
                Device device;
                // The concrete class depends only on the type. Nox is tested before BLE, so a type
                // matching both becomes a Nox, and any other type becomes a plain Device.
                if (DeviceType.isNox(deviceType)) {
                    device = new Nox();
                } else if (DeviceType.isBleDevice(deviceType)) {
                    device = new BleDevice();
                } else {
                    device = new Device();
                }
                // Album parsing happens before the device fields are filled. parseSelfDefineAlbums
                // writes the album cache only while it is still empty, so later Nox2W devices in
                // the same array cannot replace the first one's albums.
                if (DeviceType.isNox2W(deviceType)) {
                    //遍历可配置的专辑
                    JSONArray musicAlbums = jDevice.optJSONArray("musicAlbums");
                    parseSelfDefineAlbums(musicAlbums);
                }
                device.deviceType = deviceType;
                device.iconRes = SleepUtil.getDeviceIconByType(deviceType);
                device.deviceId = jDevice.optString("deviceId");
                device.deviceName = jDevice.optString("deviceName");
                device.deviceChannel = jDevice.optString("deviceChannel");
                device.deviceSupportType = jDevice.optInt("deviceSupportType");
                device.productName = SleepUtil.getProductName(deviceType, device.deviceSupportType);
                device.material = jDevice.optInt("material");

                if (device instanceof Nox) {
                    ((Nox) device).wifiName = jDevice.optString("wifiName", "");
                    // The key is "wifi_name" followed by the device type, saved per user.
                    if (!TextUtils.isEmpty(((Nox) device).wifiName) && !isOffline) {  //旧数据不保存
                        SPUtils.saveWithUserId("wifi_name" + deviceType, ((Nox) device).wifiName);
                    }
                }
                // The offline path reads the version that the online branch saved under
                // "sp_key_device_version_" plus the type. That key is written with SPUtils.save
                // rather than saveWithUserId, so it is not per user. An empty cached name leaves
                // versionCode at its default, and a non-numeric one makes Float.valueOf throw
                // NumberFormatException.
                if (isOffline) {   //加载本地的旧数据
                    device.versionName = SPUtils.get("sp_key_device_version_" + deviceType, "");
                    if (!TextUtils.isEmpty(device.versionName)) {
                        device.versionCode = Float.valueOf(device.versionName);
                    }
                } else {
                    // The numeric code and the display name both come from "deviceVersion", and
                    // the name is cached for the next offline parse.
                    device.versionCode = (float) jDevice.optDouble("deviceVersion");
                    device.versionName = jDevice.optString("deviceVersion");
                    SPUtils.save("sp_key_device_version_" + deviceType, device.versionName);

                }
                // For devices that set up Wi-Fi over BLE, "macAddr" holds the Wi-Fi MAC and the
                // Bluetooth address comes from the phone's "key_ble_mac_address" plus type
                // preference.
                if (SleepUtil.isBleConfigWifiDevice(deviceType)) {
                    device.wifiMacAddress = jDevice.optString("macAddr");//蓝牙配网类设备的wifi的Mac 地址
                    device.address = SPUtils.get("key_ble_mac_address" + deviceType, ""); //蓝牙的mac保存在手机
                } else {
                    device.address = jDevice.optString("macAddr"); //普通设备 mac只有一份
                }

                // Read here so it can be stored below as the current extension on the device's
                // version record.
                String curExt = jDevice.optString("ext");
                // Sets the capability flags and sort order for each family; a type that matches no
                // branch keeps the Device defaults. Orders are 2 for the aroma types, 3 Nox1, 4
                // Nox2B, 5 Nox2W and EW201W, 6 patch, 7 Z1, Z2 and Z4, 8 types 10, 16 and 17, and
                // 9 pillow. The chain stops at the first match, so a type meeting two tests takes
                // the earlier branch.
                if (DeviceType.isNox1(deviceType)) {
                    device.isMonitor = false;
                    device.isHelper = true;
                    device.isWakupor = true;//设定为快速唤醒，可添加一键唤醒器
                    device.order = 3;
                } else if (DeviceType.isNox2W(deviceType)) {
                    device.isMonitor = false;
                    device.isHelper = true;
                    device.isWakupor = true; //设定为快速唤醒，可添加一键唤醒器
                    device.order = 5;
                } else if (DeviceType.isEW201W(deviceType)) {
                    device.isMonitor = false;
                    device.isHelper = true;
                    device.isWakupor = true; //设定为快速唤醒，可添加一键唤醒器
                    device.order = 5;
                } else if (DeviceType.isNox2B(deviceType)) {
                    device.isMonitor = false;
                    device.isHelper = true;
                    device.isWakupor = true;//设定为快速唤醒，可添加一键唤醒器
                    device.order = 4;
                } else if (DeviceType.isZ1(deviceType) || DeviceType.isZ2(deviceType)) {
                    device.isMonitor = true;
                    device.isHelper = false; //Z1/Z2设备不可添加至一键唤醒器
                    device.isWakupor = false; //Z1/Z2设备不可添加至一键唤醒器
                    device.order = 7;
                } else if (DeviceType.isZ4(deviceType)) {
                    device.isMonitor = true;
                    device.isHelper = false; //Z4设备不可添加至一键唤醒器
                    device.isWakupor = false; //Z4设备不可添加至一键唤醒器
                    device.order = 7;
                } else if (deviceType == 10) {
                    device.isMonitor = true;
                    device.isHelper = false;
                    device.isWakupor = false;
                    device.order = 8;
                } else if (deviceType == 16 || deviceType == 17) {
                    device.isMonitor = true;
                    device.isHelper = false;
                    device.isWakupor = false;
                    device.order = 8;
                } else if (DeviceType.isPillow(deviceType)) {
                    device.isMonitor = true;
                    device.isHelper = false;
                    device.isWakupor = false;
                    device.order = 9;
                } else if (DeviceType.isPatch(deviceType)) {
                    device.isMonitor = false;
                    device.isHelper = false;
                    device.isWakupor = false;
                    device.order = 6;
                } else if (DeviceType.isNoxSaW(deviceType)) {
                    // On the first parse of this aroma type for the user, the first-time flag is
                    // cleared and the current time is saved as "aroma_remind_local_time" plus the
                    // type. Later parses skip the block, so the timestamp keeps the moment the
                    // device was first seen.
                    if (SPUtils.getWithUserId("aroma_light_device_first_time" +  deviceType, true)) {
                        SPUtils.saveWithUserId("aroma_light_device_first_time" +  deviceType, false);
                        SPUtils.saveWithUserId("aroma_remind_local_time" + deviceType, System.currentTimeMillis());
                    }
                    device.isMonitor = false;
                    device.isHelper = true;
                    device.isWakupor = true;
                    device.order = 2;
                }else if(DeviceType.isNoxSaB(deviceType)) {
                    // Same first-sighting bookkeeping for the other aroma type; because the type
                    // is part of both keys, each type keeps its own flag and timestamp.
                    if(SPUtils.getWithUserId("aroma_light_device_first_time" + deviceType,true)){
                        SPUtils.saveWithUserId("aroma_light_device_first_time" +deviceType,false);
                        SPUtils.saveWithUserId("aroma_remind_local_time" +deviceType, System.currentTimeMillis());
                    }
                    device.isMonitor = false;
                    device.isHelper = true;
                    device.isWakupor = true;
                    device.order = 2;
                }

                // Writes the installed version and extension into the shared record that
                // parseVersionInfo fills with the offered version. The device is added to the user
                // only after every field is set.
                VersionInfo bleVer = GlobalInfo.getDeviceVersion(device.deviceType);
                bleVer.curVerCode = device.versionCode;
                bleVer.curVerName = device.versionName;
                bleVer.curExt = curExt;
                GlobalInfo.user.addDevice(device);
            }
        }
    }


    /**
     * Accepts both the "startHour"/"startMinute" and the "hour"/"minute" key names. has() decides
     * which key is read, so a present but non-numeric "startHour" gives 0 rather than falling back
     * to "hour".
     */
    public static AutoStartClock parseAutoStart(JSONObject jAutoStart) {
        AutoStartClock autoStartClock = new AutoStartClock();
        autoStartClock.flag = (byte) jAutoStart.optInt("flag");
        autoStartClock.weekday = jAutoStart.optInt("weekday");
        int sHour = 0, sMinute = 0;
        if (jAutoStart.has("startHour")) {
            sHour = jAutoStart.optInt("startHour");
        } else {
            sHour = jAutoStart.optInt("hour");
        }
        if (jAutoStart.has("startMinute")) {
            sMinute = jAutoStart.optInt("startMinute");
        } else {
            sMinute = jAutoStart.optInt("minute");
        }
        autoStartClock.startHour = sHour;
        autoStartClock.startMinute = sMinute;
        // The end time is narrowed to byte while the start fields keep the int values read above.
        autoStartClock.endHour = (byte) jAutoStart.optInt("endHour");
        autoStartClock.endMinute = (byte) jAutoStart.optInt("endMinute");
        return autoStartClock;
    }


    /**
     * As parseServerInfo(ServerInfo). A missing "api" throws JSONException, which is only printed,
     * and gives true.
     */
    public static boolean parseServerInfo(JSONObject serverData) {
        try {
            // The value is only probed here; the whole object is then re-serialised and decoded by
            // Gson into ServerInfo, whose fields take their values from the matching JSON keys.
            serverData.getString("api");
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
        return parseServerInfo(new Gson().fromJson(serverData.toString(), LoginResultBean.ServerInfo.class));
    }

    public static NoxClockSleep parseNoxInfo(JSONObject jsonInfo) {
        LogUtil.e(TAG, "------parseNoxInfo-----json:  " + jsonInfo);
        NoxClockSleep noxClockSleep = new NoxClockSleep();
        if (jsonInfo != null) {
            // A "sleepFlag" of 0 or a missing flag leaves the default NoxClockSleep. Value 2 means
            // clock sleep is off and any other nonzero value means on. Times are "H:m" strings:
            // "22:30" gives hour 22 and minute 30. A time without ":" throws
            // ArrayIndexOutOfBoundsException, and an empty part or a value above 127 makes
            // Byte.parseByte throw NumberFormatException.
            int clockSleepFlag = jsonInfo.optInt("sleepFlag", 0);
            if (clockSleepFlag != 0) {
                noxClockSleep.isClockSleep = clockSleepFlag != 2;
                String startTime = jsonInfo.optString("sleepStarttime", "");
                String endTime = jsonInfo.optString("sleepEndtime", "");
                noxClockSleep.startHour = Byte.parseByte(startTime.split(":")[0]);
                noxClockSleep.startMinute = Byte.parseByte(startTime.split(":")[1]);
                noxClockSleep.endHour = Byte.parseByte(endTime.split(":")[0]);
                noxClockSleep.endMinute = Byte.parseByte(endTime.split(":")[1]);
            }

            // The raw object is stored under "clocksleep" even when the flag is 0, and commit()
            // writes it synchronously. getNoxClockSleepJson produces the same format.
            SharedPreferences mSp = SleepaceApplication.getInstance().mSp;
            mSp.edit().putString("clocksleep", jsonInfo.toString()).commit();
        }
        LogUtil.e(TAG, "------parseNoxInfo-----noxClockSleep:  " + noxClockSleep);
        return noxClockSleep;
    }


    public static ArrayList<SleepMusic> parseMusic(Music.MusicType musicType, String jsonInfo) {
        LogUtil.e(TAG, "------ parseMusic---- music:" + jsonInfo);
        // Returns null for empty text, invalid JSON or a nonzero status, and otherwise a list that
        // may be empty. SCENE gives alarm songs followed by sleep songs, SLEEP_HELPER only sleep
        // songs, ALARM only alarm songs, and any other type an empty list.
        if (!TextUtils.isEmpty(jsonInfo)) {
            try {
                JSONObject jo = new JSONObject(jsonInfo);
                if (jo.optInt("status") == 0) {
                    ArrayList<SleepMusic> list = new ArrayList<>();
                    jo = jo.optJSONObject("data");
                    JSONArray jarrAlarm = jo.optJSONArray("allMusicClock");
                    JSONArray jarrSleep = jo.optJSONArray("allMusicSleep");
                    if (musicType == Music.MusicType.SCENE) {
                        parseMusic(list, jarrAlarm);
                        parseMusic(list, jarrSleep);

                    } else if (musicType == Music.MusicType.SLEEP_HELPER) {
                        parseMusic(list, jarrSleep);
                        return list;
                    } else if (musicType == Music.MusicType.ALARM) {
                        parseMusic(list, jarrAlarm);
                    }
                    return list;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 解析专辑数据
     *
     * @param musicFrom
     * @param jsonInfo
     * @return
     */
    public static ArrayList<SleepMusic> parseSleepMusic(byte musicFrom, String jsonInfo) {
        LogUtil.e(TAG, "------ parseSleepMusic---- musicFrom:" + musicFrom);
        LogUtil.e(TAG, "------ parseSleepMusic---- music:" + jsonInfo);
        // Returns null for empty text, invalid JSON, a nonzero status, or a musicFrom value other
        // than the three album sources. All three sources parse "recordList" the same way.
        if (!TextUtils.isEmpty(jsonInfo)) {
            try {
                JSONObject jo = new JSONObject(jsonInfo);
                if (jo.optInt("status") == 0) {
                    ArrayList<SleepMusic> list = new ArrayList<>();
                    jo = jo.optJSONObject("data");
                    JSONArray jarrSleep = jo.optJSONArray("recordList");
                    if (musicFrom == Music.MusicFrom.SLEEPACE_ALBUM.value) {
                        parseMusic(list, jarrSleep);
                        return list;
                    } else if (musicFrom == Music.MusicFrom.XMLY_ALBUM.value) {
                        parseMusic(list, jarrSleep);
                        return list;
                    } else if (musicFrom==Music.MusicFrom.CUSTOMIZED_LOCAL.value) {
                        parseMusic(list, jarrSleep);
                        return list;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Returns null for empty input or a nonzero status. Invalid JSON is caught after the list was
     * created, so that case returns an empty or partly filled list. Missing fields get defaults:
     * 90 minutes, seqId 1, a 9:00 start and status 0. week is set to 0x7F, all seven low bits,
     * whatever the data holds, and the speed is always COMMON.
     */
    public static ArrayList<AromathrapyTimer> parseAromathrapyTimer(String result){
        ArrayList<AromathrapyTimer> mAromathrapyTimers;
        if(TextUtils.isEmpty(result)){
            mAromathrapyTimers = null;
            LogUtil.logTemp(TAG+"   解析香薰定时数据串为空");
        }else{
            LogUtil.logTemp(TAG+"   解析香薰定时数据串："+result);
            mAromathrapyTimers = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.optInt("status") == 0) {
                    JSONArray resultdata = jsonObject.optJSONArray("data");
                    if(resultdata!=null&&resultdata.length()>0){
                        for(int i = 0;i<resultdata.length();i++){
                            AromathrapyTimer aromathrapyTimer = new AromathrapyTimer();
                            JSONObject aromathrapyObject = resultdata.getJSONObject(i);
                            aromathrapyTimer.countMin = (short)aromathrapyObject.optInt("lastMin",90);
                            aromathrapyTimer.seqId = aromathrapyObject.optInt("seqId",1);
                            aromathrapyTimer.startHour = (byte) aromathrapyObject.optInt("startHour",9);
                            aromathrapyTimer.startMin = (byte) aromathrapyObject.optInt("startMin",0);
                            aromathrapyTimer.enable = (byte) aromathrapyObject.optInt("status",0);
                            aromathrapyTimer.week = (byte) 0x7F;
                            aromathrapyTimer.aromatherapySpeed = INoxManager.AromatherapySpeed.COMMON;
                            mAromathrapyTimers.add(aromathrapyTimer);
                        }
                    }
                } else {
                    mAromathrapyTimers = null;
                }
            } catch (JSONException e){
                e.printStackTrace();
            }

        }
        return mAromathrapyTimers;
    }
    /**
     * Rewrites the user's stored timer list for the device type with one timer's status replaced.
     * It reads "key_aroma_timing_open_list" plus the type, parses it with parseAromathrapyTimer
     * and writes back a fresh object with status 0 and the rebuilt data array. Nothing is written
     * when the stored text is missing, unparsable or yields no timers. week and speed are not
     * written back; parseAromathrapyTimer supplies fixed values for them when reading.
     */
    public static void changeAromathrapyTimer(long id, byte status, short deviceType){
        String result = SPUtils.getWithUserId("key_aroma_timing_open_list"+(int)deviceType, "");
        ArrayList<AromathrapyTimer> mAromathrapyTimers = null;
        JSONObject object = null;
        if(!TextUtils.isEmpty(result)){
            mAromathrapyTimers = parseAromathrapyTimer(result);
        }else{
            mAromathrapyTimers = null;
        }
        if(mAromathrapyTimers != null&&mAromathrapyTimers.size() > 0){
            object = new JSONObject();
            try{
                JSONArray jsonarray = new JSONArray();
                for(int i = 0;i<mAromathrapyTimers.size();i++){
                    JSONObject jsonObj = new JSONObject();
                    AromathrapyTimer aromathrapyTimer = mAromathrapyTimers.get(i);
                    // The int seqId is widened to compare with the long id, and every entry with a
                    // matching seqId takes the new status, e.g. id 2 and status 1 enable timer 2.
                    // The other entries keep their parsed enable value.
                    if(aromathrapyTimer.seqId == id){
                        jsonObj.put("status",status);
                    }else{
                        jsonObj.put("status",aromathrapyTimer.enable);
                    }
                    jsonObj.put("lastMin",aromathrapyTimer.countMin);
                    jsonObj.put("seqId",aromathrapyTimer.seqId);
                    jsonObj.put("startHour",aromathrapyTimer.startHour);
                    jsonObj.put("startMin",aromathrapyTimer.startMin);
                    jsonarray.put(jsonObj);
                }

                object.put("status",0);
                object.put("data",jsonarray);
            }catch (Exception e){

            }
        }
        if(object != null){
            SPUtils.saveWithUserId("key_aroma_timing_open_list"+(int)deviceType,object.toString());
        }
    }
    public static ArrayList<SleepMusic> parseCollectMusic(String jsonInfo) {
        // Returns null for empty text, invalid JSON or a nonzero status; otherwise one SleepMusic
        // for each element of "data".
        if (!TextUtils.isEmpty(jsonInfo)) {
            try {

                JSONObject jo = new JSONObject(jsonInfo);
                if (jo.optInt("status") == 0) {
                    ArrayList<SleepMusic> list = new ArrayList<SleepMusic>();
                    JSONArray jarr = jo.optJSONArray("data");
                    int count = jarr == null ? 0 : jarr.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject jMusicInfo = jarr.optJSONObject(i);
                        SleepMusic m = parseCollectMusic(jMusicInfo);
                        list.add(m);
                    }
                    return list;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static SleepMusic parseCollectMusic(JSONObject jm) {
        // As in parseMusic, "seqid" fills id, narrowed to short; the favourite's "musicId" goes
        // into seqId.
        SleepMusic m = new SleepMusic();
        m.seqId = jm.optInt("musicId");
        m.id = (short) jm.optInt("seqid");
        return m;
    }

    /**
     * 解析配置 类型
     *
     * @param jGestureAlbum
     * @return
     */
    public static Music parseGetstureAlbum(JSONObject jGestureAlbum) {
        // Enum fields are restored with valueOf from their stored names, so a missing or unknown
        // "getstureAlbumListType", "musicFrom" or "playWay" throws IllegalArgumentException. Only
        // "musicType" is optional and left unset when empty.
        Music music = new Music();
        music.getstureAlbumListType = Music.GestureAlbumListType.valueOf(jGestureAlbum.optString("getstureAlbumListType"));
        music.musicFrom = Music.MusicFrom.valueOf(jGestureAlbum.optString("musicFrom"));
        // optString returns a nested object as its JSON text as well as a plain string, so either
        // stored form reaches Gson.
        String albumConfigJson = jGestureAlbum.optString("musicFromConfig");
        music.musicFromConfig = parseMusicFromConfigAlbum(albumConfigJson);
        music.playWay = Music.PlayWay.valueOf(jGestureAlbum.optString("playWay"));
        String mType = jGestureAlbum.optString("musicType");
        if (!TextUtils.isEmpty(mType)) {
            music.musicType = Music.MusicType.valueOf(mType);
        }
        music.playPostion = jGestureAlbum.optInt("playPostion");
        music.musicOpenFlag = (byte) jGestureAlbum.optInt("musicOpenFlag");
        music.setSoundLightFlag((byte) jGestureAlbum.optInt("soundLightFlag"));
        music.voloume = (byte) jGestureAlbum.optInt("voloume");
        music.circle = (byte) jGestureAlbum.optInt("circle");
        return music;
    }

    public static Music.MusicFromConfigAlbum parseMusicFromConfigAlbum(String albumJson) {
        // Empty or null text gives null rather than an empty album config.
        Music.MusicFromConfigAlbum musicFromConfigAlbum = null;
        if (!TextUtils.isEmpty(albumJson)) {
            Gson gson = new Gson();
            musicFromConfigAlbum = gson.fromJson(albumJson, Music.MusicFromConfigAlbum.class);
        }
        return musicFromConfigAlbum;
    }

    public static SleepMusic parseMusic(JSONObject jMusic) {
        // Fields are narrowed as they are read: crc32 keeps only its low 16 bits, e.g. 70000
        // becomes 4464.
        SleepMusic m = new SleepMusic();
        m.id = (short) jMusic.optInt("seqid");
        m.crc32 = (short) jMusic.optInt("crc32");
        m.isInit = (short) jMusic.optInt("isInit");
        String url = jMusic.optString("filePath");
        // 空格转为 %20
        url = url.replaceAll("\\s", "%20");
        m.fileUrl = url;
        m.duration = jMusic.optInt("duration");
        m.musicDescribe = jMusic.optString("musicDescribe");
        m.name = jMusic.optString("name");
        m.size = jMusic.optInt("size");
        return m;
    }

    public static void parseMusic(ArrayList<SleepMusic> list, JSONArray jarr) {
        // Appends to the caller's list, so two calls concatenate, which is how the SCENE case
        // combines alarm and sleep songs; a null array adds nothing.
        int count = jarr == null ? 0 : jarr.length();
        for (int i = 0; i < count; i++) {
            JSONObject jMusicInfo = jarr.optJSONObject(i);
            SleepMusic m = parseMusic(jMusicInfo);
            list.add(m);
        }
    }

    public static void parseClock(JSONArray jarr) throws JSONException {
        // Appends to GlobalInfo.clocks without clearing it, so repeated calls accumulate clocks.
        int count = jarr == null ? 0 : jarr.length();
        for (int i = 0; i < count; i++) {
            JSONObject jClockInfo = jarr.optJSONObject(i);
            SceneAlarmClock clock = parseClock(jClockInfo);
            GlobalInfo.clocks.add(clock);
        }
    }

    public static SceneAlarmClock parseClock(JSONObject jClockInfo) throws JSONException {
        SceneAlarmClock clock = new SceneAlarmClock();
        clock.seqid = jClockInfo.optInt("seqid");
        clock.flag = (byte) jClockInfo.optInt("isOpen");
        clock.setCycle((byte) jClockInfo.optInt("cycle"));
        // The hour comes from "startTime" while the minute comes from "startMinute". Volume,
        // cycle, music id, light and lazy go through setters rather than direct fields.
        clock.startHour = (byte) jClockInfo.optInt("startTime");
        clock.startMinute = (byte) jClockInfo.optInt("startMinute");
        clock.weekday = jClockInfo.optInt("weekday");
        clock.setMusicSeqid(jClockInfo.optInt("musicSeqid"));
        byte vol = (byte) jClockInfo.optInt("volum");
        clock.setVolum(vol);

        clock.setLightIntensity(jClockInfo.optInt("lightIntensity"));
        clock.smartOffset = (byte) jClockInfo.optInt("smartOffset");

        clock.setLazy(jClockInfo.optInt("lazy"));
        return clock;
    }

    public static SleepHelperConfig parseSleepHelperConfig(JSONObject jSleepHelper) {
        SleepHelperConfig bean = new SleepHelperConfig();
        // A missing flag counts as 1, and a light intensity of 0 or missing becomes 30.
        bean.enable = jSleepHelper.optInt("flag", 1);
        bean.musicFlag = jSleepHelper.optInt("musicFlag");
        bean.musicId = (short) jSleepHelper.optInt("musicSeqid");
        int vol = jSleepHelper.optInt("volum");
        bean.volume = vol;
        int l0 = jSleepHelper.optInt("lightIntensity");
        int light = l0 == 0 ? 30 : l0;
        bean.light = light;
        int smartStopFlag = jSleepHelper.optInt("smartStopFlag");
        // With smartStopFlag 1 the duration is fixed at 10 minutes. Otherwise "aidingTime" is used
        // and 0 becomes 10, e.g. 25 stays 25.
        if (smartStopFlag == 1) {
            bean.continueTime = 10; //默认辅助方式 10分钟
        } else {
            int l1 = jSleepHelper.optInt("aidingTime");
            int ds = l1 == 0 ? 10 : l1;
            bean.continueTime = ds;
        }
        /* light color */
        String lightRGB = jSleepHelper.optString("lightRGB");
        // "255,128,0" gives R 255, G 128, B 0. A string with other than three parts leaves the
        // colour as it was, and a non-numeric part makes Integer.valueOf throw
        // NumberFormatException.
        if (!TextUtils.isEmpty(lightRGB) && lightRGB.indexOf(",") != -1) {
            String[] array = lightRGB.split(",");
            if (array.length == 3) {
                bean.lightR = Integer.valueOf(array[0]);
                bean.lightG = Integer.valueOf(array[1]);
                bean.lightB = Integer.valueOf(array[2]);
            }
        }
        bean.lightW = jSleepHelper.optInt("lightW");
        return bean;
    }

    public static NoxLight parseNoxLightConfig(String data) {
        NoxLight noxLight = null;
        // Returns null unless the text parses and the status is 0. On success the whole raw
        // response is saved for the user under the device id plus "_key_small_light_config" before
        // any field is read.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jo = new JSONObject(data);
                if (jo.optInt("status") == 0) {
                    jo = jo.optJSONObject("data");
                    JSONObject jLight = jo.optJSONObject("nightLight");
                    String deviceId = jLight.optString("deviceId");
                    String clockSleepKey = deviceId + "_key_small_light_config";
                    SPUtils.saveWithUserId(clockSleepKey, data);

                    noxLight = new NoxLight();
                    noxLight.seqId = jLight.optInt("seqId");
                    // Missing values default to flag 1 and brightness 30.
                    noxLight.lightFlag = (byte) jLight.optInt("nightLightFlag", 1);
                    noxLight.brightness = (byte) jLight.optInt("lightIntensity", 30);
                    noxLight.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
                    String lightRGB = jLight.optString("lightRGB");
                    if (!TextUtils.isEmpty(lightRGB) && lightRGB.indexOf(",") != -1) {
                        String[] array = lightRGB.split(",");
                        if (array.length == 3) {
                            // Each channel is masked to its low eight bits before the cast, so 300
                            // becomes 44 and 200 is stored as the byte -56, with bit pattern 0xC8.
                            noxLight.r = (byte) (Integer.valueOf(array[0]) & 0xFF);
                            noxLight.g = (byte) (Integer.valueOf(array[1]) & 0xFF);
                            noxLight.b = (byte) (Integer.valueOf(array[2]) & 0xFF);
                        }
                    }
                    noxLight.w = (byte) jLight.optInt("lightW");

                    noxLight.startHour = (byte) jLight.optInt("startHour");
                    noxLight.startMinute = (byte) jLight.optInt("startMinute");
                    noxLight.endHour = (byte) jLight.optInt("endHour");
                    noxLight.endMinute = (byte) jLight.optInt("endMinute");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return noxLight;
    }

    public static AutoStartClock parseSleepRemind(JSONObject jSR) {
        // Same shape as parseAutoStart, but only the "hour"/"minute" names are read, the start
        // values are narrowed to byte, and no end time is set.
        AutoStartClock autoStartClock = new AutoStartClock();
        autoStartClock.flag = (byte) jSR.optInt("flag");
        autoStartClock.weekday = jSR.optInt("weekday");
        autoStartClock.startHour = (byte) jSR.optInt("hour");
        autoStartClock.startMinute = (byte) jSR.optInt("minute");
        return autoStartClock;
    }

    /**
     * Reverses replaceArrayWithString: "3,5,7" gives {3, 5, 7} and "" gives an empty array. Empty
     * pieces stay 0, so "3,,7" gives {3, 0, 7}. A non-numeric piece throws NumberFormatException,
     * and a null string throws NullPointerException.
     */
    public static int[] replaceStringWithArray(String s) {
        int array[] = new int[0];
        if (!s.isEmpty()) {
            String strings[] = s.split(",");
            array = new int[strings.length];
            for (int i = 0; i < strings.length; i++) {
                if (!strings[i].isEmpty()) {
                    array[i] = Integer.parseInt(strings[i]);
                }
            }
        }
        return array;
    }


    /**
     * Builds by hand the JSON that parseNoxInfo reads: sleepFlag 1 when on and 2 when off, start
     * and end times from TimeUtill.formatMinute, and a fixed weightType of 0. A null argument
     * returns "" rather than "{}".
     */
    public static String getNoxClockSleepJson(NoxClockSleep noxClockSleep) {
        StringBuilder sb = new StringBuilder();
        LogUtil.e(TAG, "------getNoxClockSleepJson-----noxClockSleep:  " + noxClockSleep);
        if (noxClockSleep != null) {
            sb.append("{");
            sb.append("\"weightType\": 0,");
            sb.append("\"sleepFlag\": " + (noxClockSleep.isClockSleep ? 1 : 2) + ",");
            sb.append("\"sleepStarttime\": \"" + TimeUtill.formatMinute(noxClockSleep.startHour, noxClockSleep.startMinute) + "\",");
            sb.append("\"sleepEndtime\":\"" + TimeUtill.formatMinute(noxClockSleep.endHour, noxClockSleep.endMinute) + "\"");
            sb.append("}");
        }
        LogUtil.e(TAG, "------getNoxClockSleepJson-----sb:  " + sb);
        return sb.toString();
    }


    public static SceneItem parseSceneItem(JSONObject jSceneItem) {
        // Each image URL comes from its own key, and "seq" supplies seqId.
        SceneItem item = new SceneItem();
        item.seqId = jSceneItem.optLong("seq");
        item.albumId = jSceneItem.optLong("albumId");
        item.albumName = jSceneItem.optString("albumName");
        item.channelId = jSceneItem.optInt("channelId");
        item.description = jSceneItem.optString("description");
        item.indexPageIconUrl = jSceneItem.optString("icon");
        item.indexPageImgUrl = jSceneItem.optString("indexPic");
        item.playerPageBgUrl = jSceneItem.optString("playPic");
        item.listPageImgUrl = jSceneItem.optString("pic");
        item.defaultAlbumStatus = jSceneItem.optInt("defaultAlbumStatus");
        item.selectedAlbumStatus = jSceneItem.optInt("selectedAlbumStatus");

        // playMode 0 means phone playback; every other value, including a missing key, means
        // device playback.
        item.playWay = jSceneItem.optInt("playMode") == 0 ? Music.PlayWay.PHONE : Music.PlayWay.DEVICE; //0：手机播放，1：设备播放

        item.musicIds = jSceneItem.optString("musicIds");
        return item;
    }

    public static AllSceneMusicData parseSceneAllItem(JSONObject jSceneItem) {
        // Copies field for field what parseSceneItem reads, so a change to the record format must
        // be made in both methods.
        AllSceneMusicData allSceneMusicData = new AllSceneMusicData();
        allSceneMusicData.seqId = jSceneItem.optLong("seq");
        allSceneMusicData.albumId = jSceneItem.optLong("albumId");
        allSceneMusicData.albumName = jSceneItem.optString("albumName");
        allSceneMusicData.channelId = jSceneItem.optInt("channelId");
        allSceneMusicData.description = jSceneItem.optString("description");
        allSceneMusicData.indexPageIconUrl = jSceneItem.optString("icon");
        allSceneMusicData.indexPageImgUrl = jSceneItem.optString("indexPic");
        allSceneMusicData.playerPageBgUrl = jSceneItem.optString("playPic");
        allSceneMusicData.listPageImgUrl = jSceneItem.optString("pic");
        allSceneMusicData.defaultAlbumStatus = jSceneItem.optInt("defaultAlbumStatus");
        allSceneMusicData.selectedAlbumStatus = jSceneItem.optInt("selectedAlbumStatus");

        allSceneMusicData.playWay = jSceneItem.optInt("playMode") == 0 ? Music.PlayWay.PHONE : Music.PlayWay.DEVICE; //0：手机播放，1：设备播放

        allSceneMusicData.musicIds = jSceneItem.optString("musicIds");
        return allSceneMusicData;
    }

    public static boolean parseAlbumInfo(String json) {
        try {
            // On status 0 the home scene cache is cleared and the raw json is saved for the user
            // under "user_album_list_" plus the helper device type, then HomeFragment.sceneItems
            // is refilled. Returns true on status 0, and false for a nonzero status or invalid
            // JSON.
            JSONObject jo = new JSONObject(json);
            if (jo.optInt("status") == 0) {
                HomeFragment.clearSceneCache();
                SPUtils.saveWithUserId("user_album_list_" + SceneUtils.getSleepHelpDeviceType(100), json);
                jo = jo.optJSONObject("data");
                JSONArray jArr = null;
                int recordCount = 0;
                if (jo != null) {
                    recordCount = jo.optInt("recordCount");
                    jArr = jo.optJSONArray("recordList");
                }
                int len = jArr == null ? 0 : jArr.length();
                int defaultPos = 0;
                for (int i = 0; i < len; i++) {
                    SceneItem item = parseSceneItem(jArr.optJSONObject(i));
                    /* new music channel,beat */
                    if(MusicUtils.isNewMusicChanelId(item.channelId)) {
                        continue;
                    }
                    HomeFragment.sceneItems.add(item);
                    // A later flagged item overwrites an earlier one, so the last default and the
                    // last selected item win.
                    if (item.defaultAlbumStatus == 1) {
                        defaultPos = HomeFragment.sceneItems.size() - 1;
                    }
                    if (item.selectedAlbumStatus == 1) {
                        HomeFragment.selectScenePos = HomeFragment.sceneItems.size() - 1;
                    }
                }

                // With no selected item the default is used, and with no default item position 0.
                if (HomeFragment.selectScenePos == -1) {
                    HomeFragment.selectScenePos = defaultPos;
                }
                String TAG1 = TAG + " parseAlbumInfo len:" + len + ",selectScenePos:" + HomeFragment.selectScenePos;
                LogUtil.log(TAG1);
                // Saves the chosen album's id for the user under "default_album_id_" plus the
                // helper device type, looked up by selectScenePos, which must be a valid index at
                // this point.
                if (HomeFragment.sceneItems.size() > 0) {
                    short deviceType = SceneUtils.getSleepHelpDeviceType(100);
                    String key = "default_album_id_" + deviceType;
                    SPUtils.saveWithUserId(key, HomeFragment.sceneItems.get(HomeFragment.selectScenePos).albumId);
                }

                // The test uses the server's recordCount, not the number of items kept. An empty
                // placeholder item is appended, and the chosen item is moved from index 0 to 2 or
                // from index 3 to 1, while other positions stay.
                if (recordCount > 4) {
                    HomeFragment.sceneItems.add(new SceneItem());
                    // 偏移到循环列表的中部
                    int middle = 1073741820;
                    if (HomeFragment.selectScenePos == 0) {
                        SceneItem item = HomeFragment.sceneItems.remove(0);
                        HomeFragment.selectScenePos = 2;
                        HomeFragment.sceneItems.add(HomeFragment.selectScenePos, item);
                    } else if (HomeFragment.selectScenePos == 3) {
                        SceneItem item = HomeFragment.sceneItems.remove(3);
                        HomeFragment.selectScenePos = 1;
                        HomeFragment.sceneItems.add(HomeFragment.selectScenePos, item);
                    }
                    // Selecting item 0 ends at 2 + 1073741820 = 1073741822.
                    HomeFragment.selectScenePos += middle;
                }
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void parseAllSceneMusic(String json) {
        try {
            // The cache is cleared before parsing, so invalid JSON leaves it cleared. Albums are
            // appended to allSceneMusicData.
            HomeFragment.clearAllSceneCache();
            JSONObject jo = new JSONObject(json);
            if (jo.optInt("status") == 0) {
                jo = jo.optJSONObject("data");
                JSONArray jArr = null;
                if (jo != null) {
                    jArr = jo.optJSONArray("recordList");
                }
                int len = jArr == null ? 0 : jArr.length();
                for (int i = 0; i < len; i++) {
                    AllSceneMusicData item = parseSceneAllItem(jArr.optJSONObject(i));
                    /* new music channel,beat */
                    if(!MusicUtils.isNewMusicChanelId(item.channelId)) {
                        allSceneMusicData.add(item);
                    }
                }
                // len counts every record, including those skipped on the newer channels.
                String TAG1 = TAG + " parseAllSceneMusic len:" + len ;
                LogUtil.log(TAG1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds categories, their devices and each device's type list, then saves them as Gson JSON
     * under "server_devices_info" plus the current language. A category without "deviceList" or a
     * device without "deviceTypeList" ends the method before anything is saved.
     */
    public static void parseSelectDevicesInfos(String result) {
        if(!TextUtils.isEmpty(result)){
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(result);
                if (jsonObject.optInt("status") == 0) {
                    JSONObject dataObj = jsonObject.optJSONObject("data");
                    JSONArray deviceCategory = dataObj.optJSONArray("deviceCategory");
                    if(deviceCategory != null && deviceCategory.length() != 0){
                        List<SelectDeviceBean> selectDeviceBeanList = new ArrayList<>();
                        for(int i = 0; i < deviceCategory.length(); i++){
                            SelectDeviceBean sdbBean = new SelectDeviceBean();
                            JSONObject outSideObj = deviceCategory.optJSONObject(i);
                            int categoryId = outSideObj.optInt("categoryId");
                            String channelId = outSideObj.optString("channelId");
                            String lang = outSideObj.optString("lang");
                            String name = outSideObj.optString("name");
                            sdbBean.categoryId = categoryId;
                            sdbBean.channelId = channelId;
                            sdbBean.name = name;
                            sdbBean.lang = lang;

                            JSONArray outSideDeviceList = outSideObj.optJSONArray("deviceList");
                            ArrayList<DeviceListBean> deviceList = new ArrayList<>();

                            if(outSideDeviceList == null){
                                return;
                            }
                            for(int j = 0; j < outSideDeviceList.length(); j++){
                                DeviceListBean insideBean = new DeviceListBean();
                                JSONObject insideObj = outSideDeviceList.optJSONObject(j);
                                String deviceName = insideObj.optString("name");
                                String imageUrl = insideObj.optString("imageUrl");
                                insideBean.name = deviceName;
                                insideBean.imageUrl = imageUrl;

                                JSONArray deviceTypeList = insideObj.optJSONArray("deviceTypeList");
                                ArrayList<Integer> deviceTypeLv = new ArrayList<>();
                                if(deviceTypeList == null){
                                    return;
                                }
                                for(int k = 0; k < deviceTypeList.length(); k++){
                                    deviceTypeLv.add(deviceTypeList.optInt(k));
                                }
                                insideBean.deviceTypeList = deviceTypeLv;
                                deviceList.add(insideBean);
                            }
                            sdbBean.deviceList = deviceList;
                            selectDeviceBeanList.add(sdbBean);
                        }
                        SharedPreferences mSp = SleepaceApplication.getInstance().mSp;
                        SharedPreferences.Editor editor = mSp.edit();
                        editor.putString("server_devices_info" + LanguageUtil.getLanguage(SleepaceApplication.getInstance()), new Gson().toJson(selectDeviceBeanList)).commit();
                        // 读取第一张设备图片的尺寸并保存
                        SelectDeviceBean selectDeviceBean = selectDeviceBeanList.get(0);
                        // Measures the first category's first device image, calling
                        // loadImageFromNetwork on the current thread rather than through
                        // DownloadImageTask.
                        loadImageFromNetwork(selectDeviceBean.deviceList.get(0).imageUrl);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Starts DownloadImageTask, which runs loadImageFromNetwork off the calling thread; the result
     * goes to preferences and nothing is returned.
     */
    public static void LoadImage(String url) {
        new DownloadImageTask()
                .execute(url);
    }


    private static class DownloadImageTask extends AsyncTask<Object,Object,Void>{
        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be the image URL as a String, or the cast throws ClassCastException.
            loadImageFromNetwork((String) params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    /**
     * Opens the URL and saves the image width under "key_image_size". Any failure is printed and
     * nothing is saved; finally closes the stream and disconnects whichever of them was opened.
     */
    private static void loadImageFromNetwork(String imageUrl) {
        HttpURLConnection con = null;
        InputStream input = null;
        try {
            URL m_url = new URL(imageUrl);
            con = (HttpURLConnection) m_url.openConnection();
            input = con.getInputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeStream read only the header to fill outWidth and
            // outHeight, without allocating a bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            int width = options.outWidth;
            int height = options.outHeight;
            SleepaceApplication.getInstance().mSp.edit().putInt("key_image_size", width).commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Reads an asset file into a UTF-8 string and returns "" when it cannot be opened. The buffer
     * size comes from available(), and it is filled with a single read.
     */
    public static String getLocalData(String name){
        InputStream is=null;
        String json="";
        try {
            is = SleepaceApplication.getInstance().getAssets().open(name);
            int size = is.available();
            byte[] buffer=new byte[size];
            is.read(buffer);
            is.close();
            json=new String(buffer,"UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

}
