/*
 * Serializable base for network reply beans. TAG is transient, so serialization skips it.
 */
package com.renledex.xiangshui.common.bean;

import java.io.Serializable;

/**
 * 网络请求返回数据的基类
 */
public class BaseBean implements Serializable {

    public transient String TAG = getClass().getSimpleName();
}
