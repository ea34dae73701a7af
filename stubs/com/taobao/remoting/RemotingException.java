// Stand-in for an outside library: the TCP transport's checked exception.
package com.taobao.remoting;

/**
 * A transport failure: no connection, a lost connection or a request that could not be written.
 */
public class RemotingException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemotingException(String msg) {
        super(msg);
    }

    public RemotingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
