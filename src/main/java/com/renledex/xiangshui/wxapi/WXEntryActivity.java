package com.renledex.xiangshui.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信登录、分享的回调页，由友盟处理结果
 */
public class WXEntryActivity extends WXCallbackActivity {
}
