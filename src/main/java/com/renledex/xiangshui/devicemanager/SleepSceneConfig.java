/*
 * Extends the scene message with three sleep-aid bytes, written after the light and music.
 */
package com.renledex.xiangshui.devicemanager;

import com.renledex.xiangshui.devicemanager.interfs.INoxManager;

import java.nio.ByteBuffer;

/**
 * 睡眠场景(助眠)配置
 */
public class SleepSceneConfig extends SceneConfig {

    /**
     * Starts at CLOSE, and a null speed is sent as 0.
     */
    public INoxManager.AromatherapySpeed aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
    public byte sleepAidSmartFlag; // 1 智能停止
    public byte sleepAidCountTime; // 助眠时长(分钟)

    /**
     * 父类报文之后: 香薰速度(1) 智能停止(1) 助眠时长(1)
     */
    @Override
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        // The parent part must come first; with no light and no music the whole message is 15 + 3
        // = 18 bytes.
        super.fillBuffer(buffer);
        buffer.put(aromatherapySpeed == null ? 0 : aromatherapySpeed.value);
        buffer.put(sleepAidSmartFlag);
        buffer.put(sleepAidCountTime);
        return buffer;
    }

    @Override
    public String toString() {
        return "SleepSceneConfig{music=" + music + ", light=" + light + ", aromatherapySpeed=" + aromatherapySpeed
                + ", sleepAidSmartFlag=" + sleepAidSmartFlag + ", sleepAidCountTime=" + sleepAidCountTime + '}';
    }
}
