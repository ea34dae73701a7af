// Stand-in for an outside message-broker client library: local transaction of a transactional send.
package com.taobao.notify.remotingclient;

/**
 * Runs the local transaction; rollback-only drops the message, the return value is the result's
 * model.
 */
public interface SendMessageCallback {

    Object doInTransaction(MessageStatus status);
}
