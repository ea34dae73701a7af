// Stand-in for an outside message-broker client library: the message header and typed properties.
package com.taobao.notify.message;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Header fields of a message and its properties, which are all stored as strings. Fields that
 * the broker fills in on send (id, times, host name, delivery count) have setters for it.
 */
public abstract class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean committed;
    private String groupId;
    private byte[] messageId;
    private String topic;
    private String messageType;
    private long gmtCreate;
    private long gmtLastDelivery;
    private short deliverCount;
    private int timeToLive;
    private int dlqTime;
    private int clientPostTimeout;
    private int postTimeout;
    private boolean sendOnceMessage;
    private String publisherHostName;
    private long bornTime;
    private final Map<String, String> properties = new HashMap<String, String>();

    public boolean isCommitted() {
        return committed;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public byte[] getMessageId() {
        return messageId;
    }

    public void setMessageId(byte[] messageId) {
        this.messageId = messageId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public long getGMTCreate() {
        return gmtCreate;
    }

    public void setGMTCreate(long gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public long getGMTLastDelivery() {
        return gmtLastDelivery;
    }

    public void setGMTLastDelivery(long gmtLastDelivery) {
        this.gmtLastDelivery = gmtLastDelivery;
    }

    public short getDeliverCount() {
        return deliverCount;
    }

    public void setDeliverCount(short deliverCount) {
        this.deliverCount = deliverCount;
    }

    /** Seconds. */
    public int getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }

    /** Seconds. */
    public int getDLQTime() {
        return dlqTime;
    }

    public void setDLQTime(int dlqTime) {
        this.dlqTime = dlqTime;
    }

    public int getClientPostTimeout() {
        return clientPostTimeout;
    }

    public void setClientPostTimeout(int clientPostTimeout) {
        this.clientPostTimeout = clientPostTimeout;
    }

    public int getPostTimeout() {
        return postTimeout;
    }

    public void setPostTimeout(int postTimeout) {
        this.postTimeout = postTimeout;
    }

    public boolean isSendOnceMessage() {
        return sendOnceMessage;
    }

    public void setSendOnceMessage(boolean sendOnceMessage) {
        this.sendOnceMessage = sendOnceMessage;
    }

    public String getPublisherHostName() {
        return publisherHostName;
    }

    public void setPublisherHostName(String publisherHostName) {
        this.publisherHostName = publisherHostName;
    }

    public long getBornTime() {
        return bornTime;
    }

    public void setBornTime(long bornTime) {
        this.bornTime = bornTime;
    }

    public void setByteProperty(String name, byte value) {
        properties.put(name, String.valueOf(value));
    }

    public void setShortProperty(String name, short value) {
        properties.put(name, String.valueOf(value));
    }

    public void setIntProperty(String name, int value) {
        properties.put(name, String.valueOf(value));
    }

    public void setLongProperty(String name, long value) {
        properties.put(name, String.valueOf(value));
    }

    public void setFloatProperty(String name, float value) {
        properties.put(name, String.valueOf(value));
    }

    public void setDoubleProperty(String name, double value) {
        properties.put(name, String.valueOf(value));
    }

    public void setBooleanProperty(String name, boolean value) {
        properties.put(name, String.valueOf(value));
    }

    public void setStringProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * The typed getters throw IllegalArgumentException for a missing property and
     * NumberFormatException for a value of another type.
     */
    public byte getByteProperty(String name) {
        return Byte.parseByte(required(name));
    }

    public short getShortProperty(String name) {
        return Short.parseShort(required(name));
    }

    public int getIntProperty(String name) {
        return Integer.parseInt(required(name));
    }

    public long getLongProperty(String name) {
        return Long.parseLong(required(name));
    }

    public float getFloatProperty(String name) {
        return Float.parseFloat(required(name));
    }

    public double getDoubleProperty(String name) {
        return Double.parseDouble(required(name));
    }

    public boolean getBooleanProperty(String name) {
        return Boolean.parseBoolean(required(name));
    }

    public String getStringProperty(String name) {
        return required(name);
    }

    public boolean propertyExists(String name) {
        return properties.containsKey(name);
    }

    /** Read-only view of the property names. */
    public Set<String> getPropertyNames() {
        return Collections.unmodifiableSet(properties.keySet());
    }

    /** Removes every property; the body is kept. */
    public void clearProperties() {
        properties.clear();
    }

    /** Read-only view of the properties as stored strings. */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    private String required(String name) {
        if (!properties.containsKey(name)) {
            throw new IllegalArgumentException("Message property not found: " + name);
        }
        return properties.get(name);
    }
}
