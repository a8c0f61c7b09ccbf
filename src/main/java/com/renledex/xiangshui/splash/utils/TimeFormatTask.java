/*
 * Runs on its own thread because NetUtils.post blocks. It sends the chosen 12/24-hour type and
 * records the local preference only when the server replies with status 0.
 */
package com.renledex.xiangshui.splash.utils;

import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 上传12/24小时制，成功后记下本地设置(与BaseActivity的检查相同)
 */
public class TimeFormatTask extends Thread {
	private int timeType;

	public TimeFormatTask(int timeType) {
		this.timeType = timeType;
	}

	@Override
	public void run() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("timeType", timeType);
		String result = NetUtils.post(WebUrlConfig.URL_EDIT_USER_EXT_INFO, params);
		LogUtil.log("TimeFormatTask timeType:" + timeType + ",result:" + result);
		try {
			// A null or empty reply, a non-zero status or unparsable JSON leaves the preference
			// alone. optInt gives 0 when "status" is absent, so such a reply counts as success.
			if (!TextUtils.isEmpty(result) && new JSONObject(result).optInt("status") == 0) {
				// Any value other than 24 stores false; for example, 12 gives false. commit writes
				// synchronously, which is fine on this background thread.
				SleepaceApplication.getInstance().mSp.edit().putBoolean("key_24hour_format", timeType == 24).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
