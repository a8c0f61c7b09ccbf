package com.renledex.xiangshui.utils;

/**
 * 手机监测测试数据文件 (AppManager 保留的字段类型)
 */
public class AppSleepTestFile {
}
