package com.taobao.hsfunit.notify.client;

/**
 * The result of a send: success, or the error message; the message id; for a transactional send
 * the callback's return value as model, or the exception it threw.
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
