/*
 * Callback for received messages; it may set a reason or a rollback flag on the given
 * MessageStatus.
 */
package com.taobao.hsfunit.notify.client;

import com.taobao.hsfunit.notify.client.message.Message;

public interface MessageListener {

    public void receiveMessage(Message message, MessageStatus messageStatus);
}
