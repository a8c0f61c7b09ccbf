/*
 * Runs background work on one process-wide cached thread pool, which starts threads on demand and
 * reuses idle ones.
 */
package com.renledex.xiangshui.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    private static final ExecutorService sNormalExecutor = Executors.newCachedThreadPool();

    /**
     * 在后台线程执行
     */
    public static void executeNormalTask(Runnable task) {
        sNormalExecutor.execute(task);
    }
}
