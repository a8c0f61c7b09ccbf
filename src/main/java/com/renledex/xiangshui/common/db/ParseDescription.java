/*
 * Copies each top-level entry of the stored reply's data object into a static string map, which
 * getInfo reads afterward.
 */
package com.renledex.xiangshui.common.db;

import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 解析保存在本地的说明信息(URL_DESCRIPTION的返回，SP "url_interpretation")，如其版本 "version"
 */
public class ParseDescription {
	private static Map<String, String> sInfos = new HashMap<String, String>();

	public static void parseDesc() {
		// The map is cleared first, so an empty preference or a failed parse leaves no stale
		// entries.
		sInfos.clear();
		String desc = SleepaceApplication.getInstance().mSp.getString("url_interpretation", "");
		if (TextUtils.isEmpty(desc)) {
			return;
		}
		try {
			JSONObject data = new JSONObject(desc).optJSONObject("data");
			// A reply without a data object throws here and is caught, leaving the map empty.
			Iterator<String> keys = data.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				sInfos.put(key, data.optString(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取一项说明信息，没有时为""
	 */
	public static String getInfo(String key) {
		String value = sInfos.get(key);
		return value == null ? "" : value;
	}
}
