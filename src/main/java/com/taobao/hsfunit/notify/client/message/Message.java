/*
 * Abstract wrapper over a library message that holds no fields of its own: every accessor forwards
 * to the object a subclass returns from getMessage. Setters therefore change that wrapped object
 * in place, so a wrapper around a received message edits that same message. MessageAccessor uses
 * getMessage to unwrap a message before sending.
 */
package com.taobao.hsfunit.notify.client.message;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/** Message的wrapper类.
 */
public abstract class Message implements Serializable {
    /**
     * Serialization version for this base class; each subclass declares its own.
     */
    private static final long serialVersionUID = -7548915719716251362L;

    /**
     * Package-private, so only subclasses and classes in this package, such as MessageAccessor,
     * can reach the wrapped object. Every method here dereferences the result, so a subclass must
     * not return null.
     */
    abstract com.taobao.notify.message.Message getMessage();

    /**
     * 判别消息是否是有效消息,不是有效消息,inbox端不能处理
     */
    public boolean isCommitted() {
        return this.getMessage().isCommitted();
    }

    /**
     * 设置消息是有效消息
     */
    public void setCommitted(final boolean committed) {
        // Writes the flag straight onto the wrapped message; this wrapper adds no check.
        this.getMessage().setCommitted(committed);
    }

    /**
     * 获取投递的组ID
     */
    public String getGroupId() {
        return this.getMessage().getGroupId();
    }

    /**
     * 设置投递的目标组ID
     */
    public void setGroupId(final String groupId) {
        // Sets the group on this message only, with no link to any manager's group ID.
        this.getMessage().setGroupId(groupId);
    }

    /**
     * 获取消息的consumer端数据库ID
     */
    public byte[] getMessageId() {
        // Returns the array exactly as the wrapped message gives it, with no copy made here.
        return this.getMessage().getMessageId();
    }

    /**
     * 设置消息的consumer端数据库ID
     */
    public void setMessageId(final byte[] messageId) {
        this.getMessage().setMessageId(messageId);
    }

    /**
     * 获取发布的Topic
     */
    public String getTopic() {
        return this.getMessage().getTopic();
    }

    /**
     * 设置发布的Topic
     */
    public void setTopic(final String topic) {
        this.getMessage().setTopic(topic);
    }

    /**
     * 获取消息类型
     */
    public String getMessageType() {
        return this.getMessage().getMessageType();
    }

    /**
     * 设置消息类型
     */
    public void setMessageType(final String messageType) {
        this.getMessage().setMessageType(messageType);
    }

    /**
     * 获取这个消息的产生时间
     */
    public long getGMTCreate() {
        // Creation time, last delivery time, delivery count, publisher host name and born time
        // have getters only, so they cannot be set through this wrapper.
        return this.getMessage().getGMTCreate();
    }

    /**
     * 获取这个消息最后一次发往订阅者的时间
     */
    public long getGMTLastDelivery() {
        return this.getMessage().getGMTLastDelivery();
    }

    /**
     * 获取消息投递的总次数
     */
    public short getDeliverCount() {
        return this.getMessage().getDeliverCount();
    }

    /**
     * 消息的最大存在时间(秒)
     */
    public int getTimeToLive() {
        return this.getMessage().getTimeToLive();
    }

    /**
     * 消息的最大存在时间(秒)
     */
    public void setTimeToLive(final int timeToLive) {
        // The time-to-live and dead-letter time setters pass their int values through unchanged,
        // with no range check here.
        this.getMessage().setTimeToLive(timeToLive);
    }

    /**
     * 消息进入死信的时间
     */
    public int getDLQTime() {
        return this.getMessage().getDLQTime();
    }

    /**
     * 消息进入死信的时间 单位为秒
     */
    public void setDLQTime(final int dLQTime) {
        this.getMessage().setDLQTime(dLQTime);
    }

    /**
     * 获取客户端投递超时时间
     */
    public int getClientPostTimeout() {
        return this.getMessage().getClientPostTimeout();
    }

    /**
     * 设置客户端投递超时时间
     */
    public void setClientPostTimeout(final int clientPostTimeout) {
        // The client post timeout and the post timeout are separate values on the wrapped message,
        // and each has its own getter and setter.
        this.getMessage().setClientPostTimeout(clientPostTimeout);
    }

    /**
     * 获取投递超时时间
     */
    public int getPostTimeout() {
        return this.getMessage().getPostTimeout();
    }

    /**
     * 设置投递超时时间
     */
    public void setPostTimeout(final int postTimeout) {
        this.getMessage().setPostTimeout(postTimeout);
    }

    /**
     * 是否是至多发送一次的消息
     */
    public boolean isSendOnceMessage() {
        return this.getMessage().isSendOnceMessage();
    }

    /**
     * 设置是否是至多发送一次的消息
     */
    public void setSendOnceMessage(final boolean isSendOnceMessage) {
        // Passes the flag through unchanged; how it affects delivery is up to the wrapped message.
        this.getMessage().setSendOnceMessage(isSendOnceMessage);
    }

    /**
     * 获取投递消息的发布者的HostName
     */
    public String getPushlisherHostName() {
        return this.getMessage().getPublisherHostName();
    }

    /**
     * 获取消息发出的时间
     */
    public long getBornTime() {
        return this.getMessage().getBornTime();
    }

    /**
     * 设置属性字段的字节值
     */
    public void setByteProperty(final String propertyName, final byte byteValue) {
        // Each typed property setter passes the name and value straight through, so any check on
        // names or values is left to the wrapped message.
        this.getMessage().setByteProperty(propertyName, byteValue);
    }

    /**
     * 设置属性字段的短整型值
     */
    public void setShortProperty(final String propertyName, final short shortValue) {
        this.getMessage().setShortProperty(propertyName, shortValue);
    }

    /**
     * 设置属性字段的整型值
     */
    public void setIntProperty(final String propertyName, final int intValue) {
        this.getMessage().setIntProperty(propertyName, intValue);
    }

    /**
     * 设置属性字段的长整型值
     */
    public void setLongProperty(final String propertyName, final long longValue) {
        this.getMessage().setLongProperty(propertyName, longValue);
    }

    /**
     * 设置属性字段的浮点型值
     */
    public void setFloatProperty(final String propertyName, final float floatValue) {
        this.getMessage().setFloatProperty(propertyName, floatValue);
    }

    /**
     * 设置属性字段的双精度浮点型类型
     */
    public void setDoubleProperty(final String propertyName, final double doubleValue) {
        this.getMessage().setDoubleProperty(propertyName, doubleValue);
    }

    /**
     * 设置属性字段的布尔值
     */
    public void setBooleanProperty(final String propertyName, final boolean boolValue) {
        this.getMessage().setBooleanProperty(propertyName, boolValue);
    }

    /**
     * 设置属性字段的String值
     */
    public void setStringProperty(final String propertyName, final String stringValue) {
        this.getMessage().setStringProperty(propertyName, stringValue);
    }

    /**
     * 获取属性字段的字节值
     */
    public byte getByteProperty(final String propertyName) throws Exception {
        // Each typed getter declares Exception, so anything the wrapped message throws for this
        // property reaches the caller unchanged.
        return this.getMessage().getByteProperty(propertyName);
    }

    /**
     * 获取属性字段的短整型值
     */
    public short getShortProperty(final String propertyName) throws Exception {
        return this.getMessage().getShortProperty(propertyName);
    }

    /**
     * 获取属性字段的整型值
     */
    public int getIntProperty(final String propertyName) throws Exception {
        return this.getMessage().getIntProperty(propertyName);
    }

    /**
     * 获取属性字段的长整型值
     */
    public long getLongProperty(final String propertyName) throws Exception {
        return this.getMessage().getLongProperty(propertyName);
    }

    /**
     * 获取属性字段的浮点型值
     */
    public float getFloatProperty(final String propertyName) throws Exception {
        return this.getMessage().getFloatProperty(propertyName);
    }

    /**
     * 获取属性字段的双精度浮点型类型
     */
    public double getDoubleProperty(final String propertyName) throws Exception {
        return this.getMessage().getDoubleProperty(propertyName);
    }

    /**
     * 获取属性字段的布尔值
     */
    public boolean getBooleanProperty(final String propertyName) throws Exception {
        return this.getMessage().getBooleanProperty(propertyName);
    }

    /**
     * 获取属性字段的String值
     */
    public String getStringProperty(final String propertyName) throws Exception {
        return this.getMessage().getStringProperty(propertyName);
    }

    /**
     * 判断属性字段是否存在
     */
    public boolean propertyExists(final String propertyName) {
        // Lets callers test for a name before calling the typed getters, which can throw.
        return this.getMessage().propertyExists(propertyName);
    }

    /**
     * 获取属性字段名集合
     */
    public Set<String> getPropertyNames() {
        // Returns the wrapped message's own result, with no copy made here.
        return this.getMessage().getPropertyNames();
    }

    /**
     * 清除属性字段值body值保持不变
     */
    public void clearProperties() {
        // Passes straight through; per its doc only the properties are cleared and the body is
        // kept.
        this.getMessage().clearProperties();
    }

    /**
     * The only undocumented accessor: it returns the wrapped message's properties as a
     * string-to-string map, with no conversion here.
     */
    public Map<String, String> getProperties() {
        return this.getMessage().getProperties();
    }
}
