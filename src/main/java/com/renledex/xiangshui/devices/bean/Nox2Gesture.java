/*
 * Groups a list of colour gesture items with a single wave item, all held as Nox2GestureItem.
 */
package com.renledex.xiangshui.devices.bean;

import java.util.List;

/**
 * 设备手势设置：自定义颜色和挥手
 */
public class Nox2Gesture {
    private List<Nox2GestureItem> color;
    private Nox2GestureItem wave;

    public List<Nox2GestureItem> getColor() {
        return color;
    }

    public Nox2GestureItem getWave() {
        return wave;
    }
}
