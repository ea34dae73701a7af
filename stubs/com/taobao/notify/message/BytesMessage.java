// Stand-in for an outside message-broker client library: a message whose body is bytes.
package com.taobao.notify.message;

/**
 * Message with a byte[] body.
 */
public class BytesMessage extends Message {

    private static final long serialVersionUID = 1L;

    private byte[] body;

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
