package com.renledex.xiangshui.devicemanager.socket.nox;

import com.renledex.xiangshui.devicemanager.SceneConfig;

/**
 * 照明场景配置
 */
public class NoxLightingSceneConfig extends SceneConfig {
}
