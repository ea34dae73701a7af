/*
 * Defines a message client that sends messages, either directly or with a callback that runs as
 * part of the send, and manages subscriptions and publish topics. It registers listeners for
 * normal and check messages. It also takes settings for both thread pools, the connection count
 * and message size limits. In NotifyManagerBean the setters only stage values that init reads,
 * while the subscribe and topic-change methods act on the live client.
 */
package com.taobao.hsfunit.notify.client;

import com.taobao.hsfunit.notify.client.message.Message;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface NotifyManager {

    public SendResult sendMessage(Message message);

    public SendResult sendMessage(Message message, SendMessageCallback callback);

    void subscribeMessage(String topic, String messageType, boolean persistence, int waterMark);

    /**
     * Unlike setSubscribeMessages, which only stages entries for init in NotifyManagerBean, this
     * call applies them to the running client.
     */
    void subscribeMessages(Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeInfo);

    void setSubscribeMessages(Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeInfo);

    void setMessageListener(MessageListener messageListener);

    void setCheckMessageListener(CheckMessageListener checkMessageListener);

    void setConnectionCount(int connectionCount);

    void setPublishTopics(List<String> publishTopics);

    /**
     * Passed straight to the running client in NotifyManagerBean, while setPublishTopics only
     * stages topics for init.
     */
    void resetPublishTopics(Collection<String> publishTopics);

    void addPublishTopic(String topic);

    void setMessageTPCorePoolSize(int initSize);

    void setMessageTPKeepAliveTime(long keepAlive);

    void setMessageTPMaxPoolSize(int size);

    void setMessageTPMaxQueueSize(int size);

    void setCheckmessageTPCorePoolSize(int initSize);

    void setCheckmessageTPKeepAliveTime(long keepAlive);

    void setCheckmessageTPMaxPoolSize(int size);

    void setCheckMessageTPMaxQueueSize(int size);

    int getConnectionCount();

    void setMaxStringMessageSize(int messageSize);

    void setMessageCompressSize(int messageSize);

    int getMaxStringMessageSize();

    int getMessageCompressSize();

}
