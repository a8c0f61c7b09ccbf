/*
 * Groups the device entries of one selection category; getDeviceList returns the field itself, not
 * a copy.
 */
package com.renledex.xiangshui.common.bean;

import java.util.ArrayList;

/**
 * 选择设备的分类
 */
public class SelectDeviceBean {

    public int categoryId;
    public String channelId;
    public String name;
    public String lang;
    public ArrayList<DeviceListBean> deviceList;

    public ArrayList<DeviceListBean> getDeviceList() {
        return deviceList;
    }
}
