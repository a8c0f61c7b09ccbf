package com.renledex.xiangshui.devices.activitys;

/**
 * Nox2W(12)和NoxSA-W(23)的WiFi配置与绑定：与EW201W(30)的流程相同(经蓝牙发送WiFi帐号，查询连接状态，
 * 从搜索页进入时绑定，保存WiFi名称，显示绑定结果或进入升级)，只有设置服务器地址一步限于30。
 * 布局和控件注入沿用EW201WConfigurationActivity的
 */
public class Nox2WConfigurationActivity extends EW201WConfigurationActivity {
}
