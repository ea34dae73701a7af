/*
 * Copies a library send result into this package's SendResult field by field; a null input yields
 * a result with only success set to false.
 */
package com.taobao.hsfunit.notify.client;

public class SendResultConverter {

    public static SendResult convertFromNotify(com.taobao.notify.remotingclient.SendResult result) {
        SendResult r = new SendResult();
        // The library call can return null; this returns a failed result instead of throwing.
        if (null == result) {
            r.setSuccess(false);
            return r;
        }
        r.setErrorMessage(result.getErrorMessage());
        r.setMessageId(result.getMessageId());
        r.setModel(result.getModel());
        r.setRuntimeException(result.getRuntimeException());
        r.setSuccess(result.isSuccess());
        return r;
    }
}
