/*
 * Plain data holder for one entry in a device selection list.
 */
package com.renledex.xiangshui.common.bean;

import java.util.ArrayList;

/**
 * 选择设备列表中的一项, deviceTypeList 的第一项决定离线图标
 */
public class DeviceListBean {

    public String name;
    public String imageUrl;
    public ArrayList<Integer> deviceTypeList;
}
