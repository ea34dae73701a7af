// Stand-in for an outside library: one TCP connection of the transport to a server.
package com.taobao.remoting;

/**
 * A connection to one server; obtained from {@link ClientManager}. Failures reach the future or callback.
 */
public interface Client {

    /** Sends a request with protocol 1 and no response; throws IllegalStateException when the write fails. */
    void oneway(Object request);

    ResponseFuture invokeWithFuture(Object request, RequestControl control);

    void invokeWithCallback(Object request, ResponseCallback callback, RequestControl control);
}
