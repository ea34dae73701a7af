package com.taobao.hsfunit.notify.client;

/**
 * What a listener decides about a message: rollback-only makes it come again, or drops a
 * transaction; the reason says why.
 */
public class MessageStatus {
    private boolean rollbackOnly;
    private String reason;

    public void setRollbackOnly() {
        this.rollbackOnly = true;
    }

    public boolean isRollbackOnly() {
        return rollbackOnly;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
