package com.renledex.xiangshui.splash.bean;

import com.renledex.xiangshui.common.bean.ResultCommon;

/**
 * 获取验证码的返回：status为0成功，否则msg说明原因
 */
public class VerificationCodeResultBean extends ResultCommon {
}
