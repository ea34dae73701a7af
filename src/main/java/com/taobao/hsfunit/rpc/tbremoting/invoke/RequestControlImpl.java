/*
 * Records an optional timeout and protocol byte for a remoting request. Each value counts as set
 * only once its setter has run, and each getter throws UnsupportedOperationException until then,
 * so callers check isTimeoutControl or isProtocolControl first.
 */
package com.taobao.hsfunit.rpc.tbremoting.invoke;

import com.taobao.remoting.RequestControl;

/**
 * remoting 的请求，RequestControl 接口实现类。<br>
 */
public class RequestControlImpl implements RequestControl {
    private boolean isTimeoutControl = false;
    private long timeout = 0;

    private boolean isProtocolControl = false;
    /**
     * -1 is only the starting value; the flag, not this byte, tells whether a protocol was chosen.
     */
    private byte protocol = -1;

    @Override
    public byte getProtocol() {
        if (!isProtocolControl)
            throw new UnsupportedOperationException();
        return protocol;
    }

    @Override
    public void setProtocol(byte protocol) {
        this.protocol = protocol;
        isProtocolControl = true;
    }

    @Override
    public long getTimeout() {
        if (!isTimeoutControl)
            throw new UnsupportedOperationException();
        return timeout;
    }

    @Override
    public void setTimeout(long timeout) {

        // Any value, including zero or a negative number, marks the timeout as set.
        this.timeout = timeout;
        isTimeoutControl = true;
    }

    public boolean isProtocolControl() {
        return isProtocolControl;
    }

    public boolean isTimeoutControl() {
        return isTimeoutControl;
    }
}
