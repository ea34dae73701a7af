/*
 * Receives the results of asynchronous calls through three callbacks, and HSFCallbackAdapter turns
 * each remoting-layer reply into exactly one of them. A reply flagged as an error becomes an
 * HSFException, a Throwable payload becomes an application exception, and any other payload
 * becomes a normal result. Transport failures also arrive as onHSFException.
 */
package com.taobao.hsfunit.tbremoting.invoke;

import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.remoting.ResponseCallback;
import com.taobao.remoting.util.DIYExecutor;

import java.util.concurrent.Executor;

public interface HSFResponseCallback {

    void onAppResponse(Object appResponse);

    void onAppException(Throwable exception);

    void onHSFException(HSFException exception);

    class HSFCallbackAdapter implements ResponseCallback {

        private final HSFResponseCallback hsfCallback;

        public HSFCallbackAdapter(HSFResponseCallback hsfCallback) {
            this.hsfCallback = hsfCallback;
        }

        @Override
        public void handleResponse(Object appResponse) {

            // The remoting layer must deliver an HSFResponse here; any other type fails the cast.
            HSFResponse hsfResp = (HSFResponse) appResponse;
            Object appResp = hsfResp.getAppResponse();
            // The error flag is checked first, so an error reply that also carries a Throwable
            // payload is reported only through onHSFException.
            if (hsfResp.isError()) {
                this.hsfCallback.onHSFException(new HSFException(hsfResp.getErrorMsg(), hsfResp.getErrorMsg()));
            } else if (appResp instanceof Throwable) {
                this.hsfCallback.onAppException((Throwable) appResp);
            } else {
                this.hsfCallback.onAppResponse(appResp);
            }
        }

        @Override
        public void onRemotingException(int errorType, String errorMsg) {

            this.hsfCallback.onHSFException(new HSFException(errorMsg, errorMsg));
        }

        @Override
        public Executor getExecutor() {

            return DIYExecutor.getInstance();
        }
    }
}
