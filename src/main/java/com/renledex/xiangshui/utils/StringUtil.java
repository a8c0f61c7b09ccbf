/*
 * Shared formatters and string helpers: a date-time format, a two-digit pad used by the clock and
 * music-time text, lowercase hex for byte arrays, and file sizes in 1024-based units.
 */
package com.renledex.xiangshui.utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class StringUtil {

    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * 两位补0, 如 5 -> "05"
     */
    public static final DecimalFormat DF_2 = new DecimalFormat("00");

    public static String bytesToHexString(byte[] src) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            // Masking with 0xFF keeps negative bytes at two digits, e.g. -1 -> "ff".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 文件大小, 如 "1.5M"
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.0");
        // Units step by 1024: 1023 -> "1023B", 1536 -> "1.5K", 1048576 -> "1.0M".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "M";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "G";
    }
}
