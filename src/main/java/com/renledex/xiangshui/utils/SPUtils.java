/*
 * Wraps the application's shared SharedPreferences with typed get/save/remove and key builders.
 * Keys can be prefixed with the current user's id, and optionally a device type, so settings stay
 * apart per account and device kind. get chooses the typed getter from the runtime class of the
 * default value, and save chooses the putter from the value's class. Every write commits
 * synchronously.
 */
package com.renledex.xiangshui.utils;

import android.content.SharedPreferences;

import com.renledex.xiangshui.SleepaceApplication;

/**
 * 应用的 SharedPreferences ("sleepace_sp") 读写.
 * 按用户保存的 key 为 "用户id_key", 按用户和设备类型保存的 key 为 "用户id_设备类型_key".
 * 读取时值的类型由默认值决定(String, Integer, Long, Boolean, Float).
 */
public class SPUtils {

    private static SharedPreferences getSp() {
        return SleepaceApplication.getInstance().mSp;
    }

    /**
     * Reads GlobalInfo.user on every call, so a user must be set first. For example, user 123 and
     * "friends" give "123_friends".
     */
    public static String userKey(String key) {
        return GlobalInfo.user.getUserId() + "_" + key;
    }

    public static String userDeviceKey(short deviceType, String key) {
        // For example, user 123, device type 30 and "k" give "123_30_k".
        return GlobalInfo.user.getUserId() + "_" + deviceType + "_" + key;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defValue) {
        SharedPreferences sp = getSp();
        Object value;
        // A String or null default falls through to getString. Reading a key stored as one type
        // with a default of another type makes SharedPreferences throw ClassCastException.
        if (defValue instanceof Integer) {
            value = sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            value = sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            value = sp.getFloat(key, (Float) defValue);
        } else {
            value = sp.getString(key, (String) defValue);
        }
        // The cast is unchecked, so the caller's T has to match the class of the default value.
        return (T) value;
    }

    /**
     * byte 和 short 按 int 保存, 与 get 的 Integer 默认值对应
     */
    public static void save(String key, Object value) {
        SharedPreferences.Editor editor = getSp().edit();
        // Byte and Short are widened to int, so reading them back needs an Integer default. Other
        // Number types, such as Double, land in the String branch and come back as text.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            editor.putInt(key, ((Number) value).intValue());
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit writes to disk before returning, so the value is readable as soon as save
        // returns.
        editor.commit();
    }

    public static void remove(String key) {
        getSp().edit().remove(key).commit();
    }

    public static <T> T getWithUserId(String key, T defValue) {
        return get(userKey(key), defValue);
    }

    public static void saveWithUserId(String key, Object value) {
        save(userKey(key), value);
    }

    public static void removeWithUserId(String key) {
        remove(userKey(key));
    }

    public static <T> T getWithUserIdAndDeviceType(short deviceType, String key, T defValue) {
        return get(userDeviceKey(deviceType, key), defValue);
    }

    public static void saveWithUserIdAndDeviceType(short deviceType, String key, Object value) {
        save(userDeviceKey(deviceType, key), value);
    }

    public static void removeWithUserIdAndDeviceType(short deviceType, String key) {
        remove(userDeviceKey(deviceType, key));
    }

    /**
     * 解绑香薰灯(23/24)时清除它按用户保存的设置
     */
    public static void removeSAWBDeviceInfos(short deviceType) {
        // Each name gets the device type appended before the user prefix, so type 23 for user 123
        // gives "123_key_center_key_deviceid23". These are the same keys that
        // SleepUtil.parseSetInfos and getAllSaxTimingList write.
        String[] keys = {"key_center_key_deviceid", "key_center_key_seqid", "key_center_key_setting_item",
                "key_center_key_user_id", "key_center_key_value", "key_center_key_seqid_last",
                "key_aroma_timing_open_list", "aroma_light_device_first_time", "aroma_remind_local_time"};
        // A single editor and one commit cover all nine removals.
        SharedPreferences.Editor editor = getSp().edit();
        for (String key : keys) {
            editor.remove(userKey(key + deviceType));
        }
        editor.commit();
    }

    /**
     * 保存当前时间戳(毫秒)
     */
    public static void saveFlagTimestap(String key) {
        save(key, System.currentTimeMillis());
    }
}
