// Stand-in for an outside library: per-call settings of the TCP transport.
package com.taobao.remoting;

/**
 * Per-call protocol and timeout. A getter that throws UnsupportedOperationException means "not set":
 * the transport then uses protocol 1 and 3000 ms.
 */
public interface RequestControl {

    byte getProtocol();

    void setProtocol(byte protocol);

    long getTimeout();

    void setTimeout(long timeout);
}
