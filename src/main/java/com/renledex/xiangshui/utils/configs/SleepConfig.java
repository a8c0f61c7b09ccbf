package com.renledex.xiangshui.utils.configs;

/**
 * 打包配置
 */
public class SleepConfig {

    /**
     * 服务器环境: 1 内网测试, 2 外网测试, 3 正式(release), 4 本地, 5/6 其它测试环境.
     * WebUrlConfig.initEnvironment overwrites it with the stored choice.
     */
    public static int PACKAGE_ENVIRONMENT = 3;
}
