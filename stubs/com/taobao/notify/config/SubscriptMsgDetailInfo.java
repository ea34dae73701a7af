// Stand-in for an outside message-broker client library: details of one subscription, stored only.
package com.taobao.notify.config;

/**
 * Persistence flag and water mark of a subscription.
 */
public class SubscriptMsgDetailInfo {

    private boolean persistence;
    private int waterMark;

    public boolean isPersistence() {
        return persistence;
    }

    public void setPersistence(boolean persistence) {
        this.persistence = persistence;
    }

    public int getWaterMark() {
        return waterMark;
    }

    public void setWaterMark(int waterMark) {
        this.waterMark = waterMark;
    }
}
