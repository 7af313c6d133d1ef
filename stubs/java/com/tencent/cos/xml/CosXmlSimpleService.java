/* Stand-in (stubs/) for the Tencent COS Android SDK, which no registry here serves: only what this project calls. */
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.transfer.COSXMLUploadTask;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The storage service for one app id and region; its tasks send {@link #token} with each request. */
public class CosXmlSimpleService {

    public final String token;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Set<COSXMLUploadTask> tasks = Collections.newSetFromMap(new ConcurrentHashMap<COSXMLUploadTask, Boolean>());

    public CosXmlSimpleService(Context context, String appId, String region, String token) {
        this.token = token;
    }

    /** Runs a task's work on this service's threads; cancelAll and release reach the task from then on. */
    public void run(COSXMLUploadTask task, Runnable work) {
        tasks.add(task);
        threads.execute(work);
    }

    public void cancelAll() {
        for (COSXMLUploadTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }

    public void release() {
        cancelAll();
        threads.shutdownNow();
    }
}
