/*
 * Logs each JPush result callback for tags, tag checks, aliases and mobile numbers, then passes it
 * on unchanged to the base receiver, so the library's default handling still runs after the log
 * line.
 */
package com.renledex.xiangshui.common.receiver;

import android.content.Context;

import cn.jpush.android.service.JPushMessageReceiver;

import com.renledex.xiangshui.utils.LogUtil;

public class MyJPushMessageReceiver extends JPushMessageReceiver {
	@Override
	public void onTagOperatorResult(Context context, cn.jpush.android.api.JPushMessage jPushMessage) {
		LogUtil.e(MyJPushMessageReceiver.class.getSimpleName(), "onTagOperatorResult");
		// Delegating after logging keeps the inherited handling; the three callbacks below follow
		// the same pattern.
		super.onTagOperatorResult(context, jPushMessage);
	}

	@Override
	public void onCheckTagOperatorResult(Context context, cn.jpush.android.api.JPushMessage jPushMessage) {
		LogUtil.e(MyJPushMessageReceiver.class.getSimpleName(), "onCheckTagOperatorResult");
		super.onCheckTagOperatorResult(context, jPushMessage);
	}

	@Override
	public void onAliasOperatorResult(Context context, cn.jpush.android.api.JPushMessage jPushMessage) {
		LogUtil.e(MyJPushMessageReceiver.class.getSimpleName(), "onAliasOperatorResult");
		super.onAliasOperatorResult(context, jPushMessage);
	}

	@Override
	public void onMobileNumberOperatorResult(Context context, cn.jpush.android.api.JPushMessage jPushMessage) {
		LogUtil.e(MyJPushMessageReceiver.class.getSimpleName(), "onMobileNumberOperatorResult");
		super.onMobileNumberOperatorResult(context, jPushMessage);
	}
}
