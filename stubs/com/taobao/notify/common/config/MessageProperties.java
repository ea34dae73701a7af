// Stand-in for an outside message-broker client library: message size settings, stored only.
package com.taobao.notify.common.config;

/**
 * Message size limits; the in-JVM broker stores them but does not enforce them.
 */
public class MessageProperties {

    private int maxStringMessageSize;
    private int compressSize;

    public int getMaxStringMessageSize() {
        return maxStringMessageSize;
    }

    public void setMaxStringMessageSize(int maxStringMessageSize) {
        this.maxStringMessageSize = maxStringMessageSize;
    }

    public int getCompressSize() {
        return compressSize;
    }

    public void setCompressSize(int compressSize) {
        this.compressSize = compressSize;
    }
}
