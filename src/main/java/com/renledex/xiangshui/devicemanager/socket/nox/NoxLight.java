/*
 * Holds one light setting and writes its color part into a buffer. getContinueTime turns the start
 * and end times into a length in minutes. ColorCode maps a byte color code to an enum by position.
 */
package com.renledex.xiangshui.devicemanager.socket.nox;

import com.renledex.xiangshui.devicemanager.interfs.INoxManager;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * 灯光配置
 */
public class NoxLight implements Serializable {

    public int seqId;
    /**
     * 1 开
     */
    public byte lightFlag;
    public byte brightness;
    public byte r;
    public byte g;
    public byte b;
    public byte w;
    /**
     * 1 固定颜色, 2 流光
     */
    public byte lightMode;
    public byte startHour;
    public byte startMinute;
    public byte endHour;
    public byte endMinute;
    /**
     * Kept when a parsed control mode value matches none of the modes.
     */
    public INoxManager.SleepAidCtrlMode ctrlMode = INoxManager.SleepAidCtrlMode.COMMON;
    public ColorCode colorCode;

    public NoxLight() {
    }

    /**
     * 开始到结束的分钟数，结束早于开始时跨到第二天
     */
    public short getContinueTime() {
        // Example: 22:30 to 06:00 gives start 1350 and end 360 + 1440 = 1800, so 450 minutes;
        // equal times give 0.
        int start = startHour * 60 + startMinute;
        int end = endHour * 60 + endMinute;
        if (end < start) {
            end += 24 * 60;
        }
        return (short) (end - start);
    }

    /**
     * 灯光模式: lightMode(1) r(1) g(1) b(1) w(1)
     */
    public ByteBuffer fillLightMode(ByteBuffer buff) {
        // Same 5-byte order that NoxWorkMode reads after colorCode.
        buff.put(lightMode);
        buff.put(r);
        buff.put(g);
        buff.put(b);
        buff.put(w);
        return buff;
    }

    @Override
    public String toString() {
        return "NoxLight{seqId=" + seqId + ", lightFlag=" + lightFlag + ", brightness=" + brightness + ", r=" + r
                + ", g=" + g + ", b=" + b + ", w=" + w + ", lightMode=" + lightMode + ", start=" + startHour + ":"
                + startMinute + ", end=" + endHour + ":" + endMinute + ", ctrlMode=" + ctrlMode + ", colorCode="
                + colorCode + '}';
    }

    /**
     * 颜色码 0-9: 暖白到紫，最后为七彩; 码即 ordinal
     */
    public enum ColorCode {
        WARM_WHITE, COLD_WHITE, RED, ORANGE, YELLOW, GREEN, WATER_BLUE, BLUE, PURPLE, COLORFUL;

        public static ColorCode fromValue(byte value) {
            // Out-of-range codes, including 0xFF read as -1, give null.
            if (value < 0 || value >= values().length) {
                return null;
            }
            return values()[value];
        }

        /**
         * null 为 -1
         */
        public static int fromColorToCode(ColorCode colorCode) {
            return colorCode == null ? -1 : colorCode.ordinal();
        }
    }
}
