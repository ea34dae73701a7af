/*
 * Bridges wrapper and library messages: it unwraps a wrapper for sending and wraps a received
 * bytes or string message.
 */
package com.taobao.hsfunit.notify.client.message;

public class MessageAccessor {
    public static com.taobao.notify.message.Message getMessage(final Message message) {
        return message.getMessage();
    }

    public static Message convertFromNotifyMessage(final com.taobao.notify.message.Message message) {
        // Checks bytes first, then string; any other type, or null, gives null.
        if (message instanceof com.taobao.notify.message.BytesMessage) {
            return new BytesMessage((com.taobao.notify.message.BytesMessage) message);
        }
        if (message instanceof com.taobao.notify.message.StringMessage) {
            return new StringMessage((com.taobao.notify.message.StringMessage) message);
        } else {
            return null;
        }
    }
}
