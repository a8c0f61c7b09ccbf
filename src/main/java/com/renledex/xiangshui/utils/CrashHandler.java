/*
 * Singleton installed as the process's default uncaught-exception handler. On a crash it writes
 * the thread name and stack trace to a timestamped file in LOG_DIR, then passes the exception to
 * the handler that was in place before, so the usual crash handling still happens. deleteAllFiles
 * is a separate recursive helper for clearing a directory.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 捕获程序的异常信息, 写入日志目录后交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String LOG_DIR = Constants.APP_DIR + "log/";

    private static CrashHandler sInstance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;
    private boolean mEnable = true;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        // This guard makes a second init call harmless. Without it, mDefaultHandler would become
        // this handler and uncaughtException would call itself forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // setEnable(false) only skips writing the file; the exception is still passed on below.
        if (mEnable) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            // The name has second resolution, so two crashes in the same second share one file
            // name and the later one replaces the earlier.
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            LogUtil.saveLog("crash_" + time + ".log", "thread:" + thread.getName() + "\n" + sw);
        }
        // This is null when no handler was set before init, or when init was never called.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 删除目录下的所有文件(含子目录)
     */
    public static void deleteAllFiles(File root) {
        // listFiles returns null when root is not a directory or cannot be read. root itself is
        // never deleted, only its contents.
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // A directory is emptied first because File.delete fails on a directory that still
                // has entries.
                deleteAllFiles(f);
            }
            f.delete();
        }
    }
}
