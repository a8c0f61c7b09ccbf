/*
 * Wraps android.util.Log behind the static logEnable switch. log, logE, logTemp and d use the
 * fixed app tag; e, w and eThrowable take the caller's tag. getCaller and logByteBuffer help with
 * tracing code paths and protocol bytes. saveLog writes text into CrashHandler's log directory
 * even when logEnable is false, and CrashHandler uses it for crash files.
 */
package com.renledex.xiangshui.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class LogUtil {

    private static final String TAG = "xiangshui";

    /**
     * 是否打印log (WebUrlConfig.initEnvironment 关闭release环境的log)
     */
    public static boolean logEnable = true;

    public static void log(String msg) {
        if (logEnable) {
            Log.i(TAG, msg);
        }
    }

    public static void logE(String msg) {
        if (logEnable) {
            Log.e(TAG, msg);
        }
    }

    public static void logTemp(String msg) {
        if (logEnable) {
            Log.d(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (logEnable) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logEnable) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logEnable) {
            Log.w(tag, msg);
        }
    }

    public static void eThrowable(String tag, String msg) {
        if (logEnable) {
            // Passing a new Throwable makes Log print the current stack trace, which shows the
            // call path that reached this line.
            Log.e(tag, msg, new Throwable());
        }
    }

    /**
     * 调用者的 类名.方法名(行号)
     */
    public static String getCaller() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0 getStackTrace, 1 getCaller, 2 the method asking, 3 its caller
        if (stack.length > 3) {
            StackTraceElement e = stack[3];
            return e.getClassName() + "." + e.getMethodName() + "(" + e.getLineNumber() + ")";
        }
        // This returns an empty string when the stack is four frames deep or less.
        return "";
    }

    /**
     * Logs the bytes between position and limit in hex, without moving the position.
     */
    public static void logByteBuffer(ByteBuffer buffer) {
        if (logEnable && buffer != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = buffer.position(); i < buffer.limit(); i++) {
                // get(i) is an absolute read, so the position stays where it was. For a negative
                // byte, %02x prints its unsigned value: bytes 0x0A and -1 print as "0a ff ".
                sb.append(String.format("%02x ", buffer.get(i)));
            }
            Log.d(TAG, sb.toString());
        }
    }

    /**
     * 保存到日志目录 CrashHandler.LOG_DIR (覆盖同名文件)
     */
    public static void saveLog(String fileName, String text) {
        try {
            File dir = new File(CrashHandler.LOG_DIR);
            if (!dir.exists()) {
                // mkdirs also creates any missing parent directories. If it fails, the
                // FileOutputStream below throws, and that is caught.
                dir.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
            try {
                // String.valueOf turns a null text into the string "null" instead of throwing.
                fos.write(String.valueOf(text).getBytes("UTF-8"));
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // This calls Log directly, so a failed save is reported even when logEnable is false.
            Log.e(TAG, "saveLog fail:" + fileName + "," + e);
        }
    }
}
