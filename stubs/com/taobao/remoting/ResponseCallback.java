// Stand-in for an outside library: the callback of an asynchronous call over the TCP transport.
package com.taobao.remoting;

import java.util.concurrent.Executor;

/**
 * Receives, on its executor and exactly once per call, either the response or an error.
 */
public interface ResponseCallback {

    /** No response within the control's timeout. */
    int ERROR_TIMEOUT = 1;

    /** The connection was lost before the response came. */
    int ERROR_CONNECTION_LOST = 2;

    /** The request could not be serialized or written. */
    int ERROR_WRITE_FAILED = 3;

    /** The response came but could not be deserialized. */
    int ERROR_BAD_RESPONSE = 4;

    void handleResponse(Object response);

    void onRemotingException(int errorType, String errorMsg);

    Executor getExecutor();
}
