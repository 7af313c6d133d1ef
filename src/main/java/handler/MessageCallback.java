/*
 * Implemented by the receiver of messages that ActivityHandler forwards on the main thread.
 */
package handler;

import android.os.Message;

/**
 * 消息回调
 */
public interface MessageCallback {

    void handleMessage(Message message);
}
