/*
 * Nox1WhiteFragment bound to Nox2Fragment's whiteLightConfig, with per-device keys; for type 3,
 * colorKey("red") gives white_color_red3.
 */
package com.renledex.xiangshui.control.fragment.nox2;

import com.renledex.xiangshui.control.fragment.nox1.Nox1WhiteFragment;

/**
 * Nox2 白光: 与 Nox 白光页相同，只是父页为 Nox2Fragment，颜色存到父页读的 white_color_*<type> 键
 */
public class Nox2WhiteFragment extends Nox1WhiteFragment {

    public void setParent(Nox2Fragment parent) {
        mLight = parent.whiteLightConfig;
    }

    @Override
    protected String colorKey(String color) {
        return "white_color_" + color + mDevice.deviceType;
    }
}
