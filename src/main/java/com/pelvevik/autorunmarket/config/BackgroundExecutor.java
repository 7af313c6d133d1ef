/*
 * Runs background tasks on one shared cached thread pool, which creates threads on demand and
 * reuses idle ones.
 */
package com.pelvevik.autorunmarket.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public class BackgroundExecutor {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task){
        executor.execute(task);
    }
}
