// Stand-in for an outside message-broker client library: receives delivered messages.
package com.taobao.notify.remotingclient;

import com.taobao.notify.message.Message;

/**
 * Called once per delivery; marking the status rollback-only or throwing asks for redelivery.
 */
public interface MessageListener {

    void receiveMessage(Message message, MessageStatus status);
}
