// Stand-in for an outside message-broker client library: outcome flag of one delivery or transaction.
package com.taobao.notify.remotingclient;

/**
 * Rollback-only flag plus an optional reason.
 */
public class MessageStatus {

    private boolean rollbackOnly;
    private String reason;

    public void setRollbackOnly() {
        rollbackOnly = true;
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
