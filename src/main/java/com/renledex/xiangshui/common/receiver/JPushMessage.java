/*
 * Adds nothing to the JPush receiver; every callback keeps inherited behavior.
 */
package com.renledex.xiangshui.common.receiver;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushMessage extends JPushMessageReceiver{
}
