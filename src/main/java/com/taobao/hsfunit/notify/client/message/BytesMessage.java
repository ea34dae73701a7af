/*
 * Wraps a library bytes message, so the shared Message accessors and the body getter and setter
 * all act on one wrapped instance.
 */
package com.taobao.hsfunit.notify.client.message;

/** Message的wrapper类.
 */
public class BytesMessage extends Message {
    private static final long serialVersionUID = 3605981166576458993L;
    private com.taobao.notify.message.BytesMessage message;

    @Override
    com.taobao.notify.message.Message getMessage() {
        return message;
    }

    /**
     * Package-private and used by MessageAccessor to wrap a received message without copying it;
     * the public constructor starts from a new library message.
     */
    BytesMessage(final com.taobao.notify.message.BytesMessage message) {
        this.message = message;
    }

    public BytesMessage() {
        message = new com.taobao.notify.message.BytesMessage();
    }

    /**
     * 获取消息体，以二进制方式表示的消息内容
     */
    public byte[] getBody() {
        return this.message.getBody();
    }

    /**
     * 设置消息体，以二进制方式表示的消息内容
     */
    public void setBody(final byte[] body) {
        this.message.setBody(body);
    }
}
