// Stand-in for an outside library: the server-side handler of the TCP transport.
package com.taobao.remoting.server;

/**
 * Handles one decoded request; the returned object is sent back as the response (not for a oneway).
 */
public interface RequestProcessor {

    Object process(Object request);
}
