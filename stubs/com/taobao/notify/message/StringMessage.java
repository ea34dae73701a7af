// Stand-in for an outside message-broker client library: a message whose body is text.
package com.taobao.notify.message;

/**
 * Message with a String body.
 */
public class StringMessage extends Message {

    private static final long serialVersionUID = 1L;

    private String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
