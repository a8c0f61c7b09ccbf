/*
 * Read-only wrapper of the gesture reply: a status code and a Nox2Gesture payload.
 */
package com.renledex.xiangshui.devices.bean;

/**
 * 设备手势设置接口的返回
 */
public class ResultNox2Gesture {
    private int status;
    private Nox2Gesture data;

    public int getStatus() {
        return status;
    }

    public Nox2Gesture getData() {
        return data;
    }
}
