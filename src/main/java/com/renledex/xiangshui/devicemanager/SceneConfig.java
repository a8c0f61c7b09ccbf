/*
 * Writes a scene's light and music into one device message, using zero bytes for whichever part is
 * missing.
 */
package com.renledex.xiangshui.devicemanager;

import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * 场景配置: 音乐和灯光
 */
public class SceneConfig implements Serializable {

    public Music music;
    public NoxLight light;

    /**
     * 灯光 6 字节: 开关 亮度 r g b w (无灯光时全 0)，随后是音乐报文(见 {@link Music#fillBuffer})
     */
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        if (light != null) {
            buffer.put(light.lightFlag);
            buffer.put(light.brightness);
            buffer.put(light.r);
            buffer.put(light.g);
            buffer.put(light.b);
            buffer.put(light.w);
        } else {
            // A null light still takes six bytes, so the music part keeps the same offset.
            buffer.put(new byte[6]);
        }
        if (music != null) {
            music.fillBuffer(buffer);
        } else {
            // A blank Music writes nine zero bytes, so a scene with neither part is 15 zero bytes.
            new Music().fillBuffer(buffer);
        }
        return buffer;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{music=" + music + ", light=" + light + '}';
    }
}
