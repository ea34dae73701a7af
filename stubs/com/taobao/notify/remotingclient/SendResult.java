// Stand-in for an outside message-broker client library: outcome of a send.
package com.taobao.notify.remotingclient;

/**
 * Success flag, error message, message id, transaction model and transaction exception of a send.
 */
public class SendResult {

    private boolean success;
    private String errorMessage;
    private byte[] messageId;
    private Object model;
    private RuntimeException runtimeException;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public byte[] getMessageId() {
        return messageId;
    }

    public void setMessageId(byte[] messageId) {
        this.messageId = messageId;
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    public RuntimeException getRuntimeException() {
        return runtimeException;
    }

    public void setRuntimeException(RuntimeException runtimeException) {
        this.runtimeException = runtimeException;
    }
}
