package com.taobao.hsfunit.notify.client;

public class SubscriptMsgDetailInfo {

    /**
     * Defaults: persistent, with waterMark -1. convertSubDetailInfoMap copies only these two
     * fields into notify's type.
     */
    private boolean persistence = true;
    private int waterMark = -1;


    /**
     * @return the persistence
     */
    public boolean isPersistence() {
        return persistence;
    }


    /**
     * @param persistence the persistence to set
     */
    public void setPersistence(boolean persistence) {
        this.persistence = persistence;
    }


    /**
     * @return the waterMark
     */
    public int getWaterMark() {
        return waterMark;
    }


    /**
     * @param waterMark the waterMark to set
     */
    public void setWaterMark(int waterMark) {
        this.waterMark = waterMark;
    }

    @Override
    public String toString() {
        StringBuilder content = new StringBuilder();
        // With defaults this gives "WaterMark: -1, Persistence: true".
        content.append("WaterMark: " + this.waterMark).append(", Persistence: " + this.persistence);
        return content.toString();
    }
}
