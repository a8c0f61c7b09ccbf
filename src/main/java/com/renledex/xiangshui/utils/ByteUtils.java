/*
 * Converts between ints/shorts and byte arrays, high byte first, and pads or cuts byte arrays to
 * the fixed field widths of 14, 32 and 64.
 */
package com.renledex.xiangshui.utils;

/**
 * 字节转换 (big-endian, as the device protocols' ByteBuffers)
 */
public class ByteUtils {

    public static short byte2short(byte[] b, int index) {
        // The 0xFF masks stop sign extension. Bytes 0x01, 0xFF give 0x01FF = 511; without the
        // mask, 0xFF would widen to -1 and wipe out the high byte.
        return (short) (((b[index] & 0xFF) << 8) | (b[index + 1] & 0xFF));
    }

    public static byte[] int2byte(int value) {
        // Each cast keeps only the low 8 bits of the shifted value: 0x12345678 becomes {0x12,
        // 0x34, 0x56, 0x78}.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] short2byte(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] str2Byte(String str) {
        return str == null ? null : str.getBytes();
    }

    public static byte[] to14Bytes(byte[] src) {
        return toBytes(src, 14);
    }

    public static byte[] to32Bytes(byte[] src) {
        return toBytes(src, 32);
    }

    public static byte[] to64Bytes(byte[] src) {
        return toBytes(src, 64);
    }

    /**
     * 补0到固定长度, 超出部分截掉
     */
    private static byte[] toBytes(byte[] src, int len) {
        // A null source gives len zero bytes. A 20-byte source passed to to14Bytes keeps its first
        // 14 bytes.
        byte[] dest = new byte[len];
        if (src != null) {
            System.arraycopy(src, 0, dest, 0, Math.min(src.length, len));
        }
        return dest;
    }
}
