/*
 * Adds a typed list payload to the common status and message fields.
 */
package com.renledex.xiangshui.common.bean;

import java.util.List;

/**
 * 通用返回, data 为列表
 */
public class ResultCommonListData<T> extends ResultCommon {

    private List<T> data;

    public List<T> getData() {
        return data;
    }
}
