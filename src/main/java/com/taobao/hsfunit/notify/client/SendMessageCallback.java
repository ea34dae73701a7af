/*
 * Callback whose work runs within a send and reports back through the MessageStatus it is given.
 */
package com.taobao.hsfunit.notify.client;

public interface SendMessageCallback {

    /**
     * 用户在此接口方法中运行相关逻辑，包括DB写操作或者其他异步消息的发送操作，需用户自己保证这些逻辑的事务性
     */
    public Object doInTransaction(MessageStatus messageStatus);
}
