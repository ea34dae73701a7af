// Stand-in for an outside library: the pending result of a call over the TCP transport.
package com.taobao.remoting;

/**
 * The response of a call made with {@link Client#invokeWithFuture}.
 */
public interface ResponseFuture {

    /** Returned by {@link #get} when no response came in time. */
    Object ASYN_NOT_DONE = new Object();

    /**
     * Waits up to timeoutMs for the response; gives {@link #ASYN_NOT_DONE} when none came in time.
     *
     * @throws RemotingException when the call failed (connection lost, request not written)
     */
    Object get(long timeoutMs) throws RemotingException, InterruptedException;
}
