/*
 * Holds the signed-in user's profile, bound third-party accounts and devices, and answers device
 * lookups by type code. The static sleep-aid configs, scenes and scene alarms are shared by every
 * User instance rather than stored per user. Device checks scan the devices list in order, and
 * getDevice adds special handling for the phone and placeholder codes. The hasX helpers are
 * fixed-code wrappers around hasDevice or DeviceType predicates. getJsonString writes the profile
 * fields only.
 */
package com.renledex.xiangshui.common.bean;

import android.text.TextUtils;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.bean.SceneBase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 用户信息及其绑定的设备
 */
public class User implements Serializable {

    /**
     * 场景100的助眠配置
     */
    public static List<SleepHelperConfig> sleepHelperConfigs = new ArrayList<SleepHelperConfig>();
    /**
     * 用户的场景
     */
    public static List<SceneBase> scenes = new ArrayList<SceneBase>();
    /**
     * 场景闹钟
     */
    private static List<SceneAlarmClock> sceneConfigAlarms = new ArrayList<SceneAlarmClock>();

    private int userId; // 0 未登录
    public String email;
    public String nickname;
    public String remarkName;
    public String birthday;
    public String mobile;
    public String avatar;
    public String password;
    public int emailStatus;
    public int gender;
    public int height;
    public int weight;
    public int mobileStatus;
    public int userGroup;
    public List<ThirdPlatform> platforms = new ArrayList<ThirdPlatform>();
    /**
     * 手机(设备类型 -1), 由 SceneUtils.initPhoneDevice 设置
     */
    public Device phoneDevice;
    /**
     * Exposed directly by getDevices, so callers can change it without going through addDevice or
     * clearDevice; addDevice does not skip duplicates.
     */
    private ArrayList<Device> devices = new ArrayList<Device>();

    public static List<SceneAlarmClock> getSceneConfigAlarmArrayList() {
        return sceneConfigAlarms;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getDefaultAvatarResId() {
        return R.drawable.ic_launcher;
    }

    public String getDisplayName() {
        // Nickname wins, then mobile, each skipped when null or empty; email is returned as it is,
        // even if null.
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        if (!TextUtils.isEmpty(mobile)) {
            return mobile;
        }
        return email;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * 用户信息的json, 与 JsonParser.parseUserInfo 读取的字段一致
     */
    public String getJsonString() {
        // Android's JSONObject.put drops a key whose value is null, so unset string fields are
        // absent from the output; password, platforms and devices are never written. If a put
        // throws, the JSON built so far is still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("email", email);
            json.put("emailStatus", emailStatus);
            json.put("nickname", nickname);
            json.put("remarkName", remarkName);
            json.put("gender", gender);
            json.put("height", height);
            json.put("weight", weight);
            json.put("birthday", birthday);
            json.put("mobile", mobile);
            json.put("mobileStatus", mobileStatus);
            json.put("avatar", avatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public int getDeviceCount() {
        return devices.size();
    }

    public void clearDevice() {
        devices.clear();
    }

    public void addDevice(Device device) {
        devices.add(device);
    }

    /**
     * 按类型查找设备. -1 为手机, 20000 为"无监测设备"占位, 都不为空.
     */
    public Device getDevice(short deviceType) {
        // A bound device whose type matches is returned first, even for the -1 and 20000 codes.
        for (Device device : devices) {
            if (device.deviceType == deviceType) {
                return device;
            }
        }
        if (deviceType == -1) {
            // The phone entry is created once and cached in phoneDevice, so repeated calls return
            // the same object.
            if (phoneDevice == null) {
                phoneDevice = new Device();
                phoneDevice.deviceType = -1;
            }
            return phoneDevice;
        }
        if (deviceType == 20000) {
            // Unlike the phone entry, a new placeholder is built on every call, so two results are
            // never the same object.
            Device none = new Device();
            none.deviceType = 20000;
            return none;
        }
        // Any other code with no bound device gives null.
        return null;
    }

    public boolean hasDevice(short deviceType) {
        for (Device device : devices) {
            if (device.deviceType == deviceType) {
                return true;
            }
        }
        return false;
    }

    public Nox getNox2W() {
        // A missing device yields null through the cast; a bound device of type 12 must be a Nox
        // or the cast throws ClassCastException.
        return (Nox) getDevice((short) 12);
    }

    public Nox getNoxSaW() {
        return (Nox) getDevice((short) 23);
    }

    public boolean hasNox() {
        for (Device device : devices) {
            if (DeviceType.isNox(device.deviceType)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNox1() {
        return hasDevice((short) 2);
    }

    public boolean hasNox2() {
        return hasDevice((short) 11);
    }

    public boolean hasNox2W() {
        return hasDevice((short) 12);
    }

    public boolean hasNOXSAW() {
        return hasDevice((short) 23);
    }

    public boolean hasNOXSAB() {
        return hasDevice((short) 24);
    }

    public boolean hasEW201W() {
        return hasDevice((short) 30);
    }

    public boolean hasSleepDot() {
        for (Device device : devices) {
            if (DeviceType.isSleepDot(device.deviceType)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSleepHelperDevice() {
        for (Device device : devices) {
            if (DeviceType.isSleepHelperDevice(device.deviceType)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBleMonitorDevice() {
        for (Device device : devices) {
            // Both checks must hold for the same device; a BLE device and a separate monitor
            // device do not count.
            if (DeviceType.isBleDevice(device.deviceType) && DeviceType.isMonitorDevice(device.deviceType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除某类设备的场景闹钟
     */
    public void deleteAlarm(short deviceType) {
        // Removing through the iterator avoids a ConcurrentModificationException; matches are
        // cleared from the shared static list, so every User instance sees the change.
        Iterator<SceneAlarmClock> it = sceneConfigAlarms.iterator();
        while (it.hasNext()) {
            if (it.next().deviceType == deviceType) {
                it.remove();
            }
        }
    }

    @Override
    public String toString() {
        return "User{userId=" + userId + ", nickname='" + nickname + "', devices=" + devices + "}";
    }

    /**
     * 用户绑定的第三方平台
     */
    public static class ThirdPlatform implements Serializable {
        public String account;
        public String createTime;
        public String nickname;
        public String otherInfo;
        public String uid;
        public int platform;
        public int userId;

        public ThirdPlatform() {
        }

        @Override
        public String toString() {
            return "ThirdPlatform{platform=" + platform + ", uid='" + uid + "', nickname='" + nickname + "'}";
        }
    }
}
