/*
 * Key/value pair for one gesture setting. It has setters as well as getters, so an item can be
 * built locally as well as read from a reply.
 */
package com.renledex.xiangshui.devices.bean;

/**
 * 一项手势设置：settingItem如"r1".."r5"，settingValue如"r,g,b,w"或"music"
 */
public class Nox2GestureItem {
    private String settingItem;
    private String settingValue;

    public String getSettingItem() {
        return settingItem;
    }

    public void setSettingItem(String settingItem) {
        this.settingItem = settingItem;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
