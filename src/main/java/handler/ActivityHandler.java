/*
 * Messages posted from any thread run on the main looper. They reach the callback only while
 * something else still holds it strongly; once it is collected, messages are dropped silently.
 */
package handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 主线程Handler，弱引用持有回调，界面关闭后不再持有
 */
public class ActivityHandler extends Handler {

    private final WeakReference<MessageCallback> callbackRef;

    public ActivityHandler(MessageCallback callback){
        super(Looper.getMainLooper());
        callbackRef = new WeakReference<MessageCallback>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCallback callback = callbackRef.get();
        if(callback != null){
            callback.handleMessage(msg);
        }
    }
}
