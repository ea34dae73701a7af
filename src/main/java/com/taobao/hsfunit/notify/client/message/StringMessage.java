/*
 * Wraps a library string message, so the shared Message accessors and the body getter and setter
 * all act on one wrapped instance.
 */
package com.taobao.hsfunit.notify.client.message;

/** Message的wrapper类.
 */
public class StringMessage extends Message {
    private static final long serialVersionUID = -606841570718602061L;
    private com.taobao.notify.message.StringMessage message;

    @Override
    com.taobao.notify.message.Message getMessage() {
        return message;
    }

    /**
     * Package-private and used by MessageAccessor to wrap a received message without copying it;
     * the public constructor starts from a new library message.
     */
    StringMessage(final com.taobao.notify.message.StringMessage message) {
        this.message = message;
    }

    public StringMessage() {
        message = new com.taobao.notify.message.StringMessage();
    }

    /**
     * 获取StringMessage的消息部分
     */
    public String getBody() {
        return this.message.getBody();
    }

    /**
     * 设置StringMessage的消息部分
     */
    public void setBody(final String body) {
        this.message.setBody(body);
    }
}
