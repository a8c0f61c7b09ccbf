/*
 * A ResultCommon reply with a typed data payload added; T is fixed by the TypeToken given at parse
 * time.
 */
package com.renledex.xiangshui.scenes.music.vo;

import com.renledex.xiangshui.common.bean.ResultCommon;

/**
 * 带data的返回 {"status":0,"msg":"..","data":..}
 */
public class DataResponse<T> extends ResultCommon {
    private T data;

    public T getData() {
        return data;
    }
}
