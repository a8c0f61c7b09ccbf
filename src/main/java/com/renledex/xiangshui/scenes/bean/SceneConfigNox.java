/*
 * Adds light and aroma settings to the base sleep-aid config and turns the light part into a
 * NoxLight for the device.
 */
package com.renledex.xiangshui.scenes.bean;

import android.text.TextUtils;

import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;

/**
 * 助眠灯(Nox、香薰灯、唤醒灯)的配置：灯光亮度、颜色"r,g,b"和香薰
 */
public class SceneConfigNox extends SceneConfigBase {
    private byte lightIntensity;
    private String lightRGB;
    private byte lightW;
    // 1 开香薰
    private int aromaFlag;
    private byte aromaSpeed;

    public void setLightIntensity(byte lightIntensity) {
        this.lightIntensity = lightIntensity;
    }

    public void setLightRGB(String lightRGB) {
        this.lightRGB = lightRGB;
    }

    public void setAromaFlag(int aromaFlag) {
        this.aromaFlag = aromaFlag;
    }

    public int getAromaFlag() {
        return aromaFlag;
    }

    public void setAromaSpeed(byte aromaSpeed) {
        this.aromaSpeed = aromaSpeed;
    }

    public byte getAromaSpeed() {
        return aromaSpeed;
    }

    /**
     * Builds a new NoxLight in sleep-aid control mode on each call, from the stored brightness and
     * w. Colour comes from lightRGB only when it splits into exactly three parts; otherwise r, g
     * and b keep NoxLight's defaults.
     */
    public NoxLight getNoxLight() {
        NoxLight light = new NoxLight();
        light.lightFlag = 1;
        light.brightness = lightIntensity;
        light.w = lightW;
        light.ctrlMode = INoxManager.SleepAidCtrlMode.SLEEPAID;
        if (!TextUtils.isEmpty(lightRGB)) {
            String[] rgb = lightRGB.split(",");
            if (rgb.length == 3) {
                // Each part is trimmed, parsed and cast to byte, so "200, 10, 255" gives -56, 10,
                // -1. A non-numeric part throws NumberFormatException.
                light.r = (byte) Integer.parseInt(rgb[0].trim());
                light.g = (byte) Integer.parseInt(rgb[1].trim());
                light.b = (byte) Integer.parseInt(rgb[2].trim());
            }
        }
        return light;
    }
}
