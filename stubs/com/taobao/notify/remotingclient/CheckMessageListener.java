// Stand-in for an outside message-broker client library: decides undecided transactional messages.
package com.taobao.notify.remotingclient;

import com.taobao.notify.message.Message;

/**
 * Asked whether a message whose transaction failed is committed; rollback-only drops it.
 */
public interface CheckMessageListener {

    void receiveCheckMessage(Message message, MessageStatus status);
}
