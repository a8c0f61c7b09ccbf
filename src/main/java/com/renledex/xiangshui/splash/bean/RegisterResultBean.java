package com.renledex.xiangshui.splash.bean;

import com.renledex.xiangshui.common.bean.ResultCommon;

/**
 * 注册、验证码校验的返回：status为0成功，否则msg说明原因
 */
public class RegisterResultBean extends ResultCommon {
}
