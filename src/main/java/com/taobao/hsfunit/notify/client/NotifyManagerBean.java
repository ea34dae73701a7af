/*
 * Wraps the notify library's DefaultNotifyManager behind this package's own message, listener,
 * status and result types. Settings are collected through setters and read once, when init builds
 * the library client. After that, the sending, subscribing and topic methods delegate to that
 * client. Listener and callback wrappers give user code a local MessageStatus and copy its reason
 * and rollback flag back to the library's status. init must run before any delegating method,
 * because until then the client field is null.
 */
package com.taobao.hsfunit.notify.client;

import com.alibaba.common.lang.StringUtil;
import com.taobao.hsfunit.notify.client.message.MessageAccessor;
import com.taobao.notify.common.config.MessageProperties;
import com.taobao.notify.common.config.ThreadPoolConfig;
import com.taobao.notify.config.AllNotifyClientProperties;
import com.taobao.notify.message.Message;
import com.taobao.notify.remotingclient.DefaultNotifyManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class NotifyManagerBean implements NotifyManager {

    private String groupId;
    /**
     * A HashSet, so duplicate topics collapse; it is read only when init builds the client.
     */
    private Set<String> publishTopics = new HashSet<String>();
    /**
     * Entries staged by setSubscribeMessages and sent to the client once, during init.
     */
    private Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeMessages = new HashMap<String, Map<String, SubscriptMsgDetailInfo>>();
    private MessageListener messageListener;
    private CheckMessageListener checkMessageListener;
    /**
     * Null until init builds it, so every delegating method throws NullPointerException before
     * init.
     */
    private DefaultNotifyManager notifyManager;
    /**
     * Set after a successful init so that repeat calls return at once; a failed init leaves it
     * false and can be retried.
     */
    private AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * These config objects are filled by the setters and handed to the client's properties in
     * init.
     */
    private ThreadPoolConfig messageTPConfig = new ThreadPoolConfig();
    private ThreadPoolConfig checkMessageTPConfig = new ThreadPoolConfig();
    private MessageProperties messageProperties = new MessageProperties();
    /**
     * Defaults to one connection unless it is set before init.
     */
    private int connectionCount = 1;
    private String name;
    private String description;

    /**
     * Copies the nested map into the library's type, keeping both keys and the persistence and
     * waterMark values; for example {T:{M:(true,-1)}} becomes the same shape holding library
     * objects. A null argument yields an empty map.
     */
    private Map<String, Map<String, com.taobao.notify.config.SubscriptMsgDetailInfo>> convertSubDetailInfoMap(
            Map<String, Map<String, SubscriptMsgDetailInfo>> subscriptInfo) {
        Map<String, Map<String, com.taobao.notify.config.SubscriptMsgDetailInfo>> result =
                new HashMap<String, Map<String, com.taobao.notify.config.SubscriptMsgDetailInfo>>();
        if (null == subscriptInfo) {
            return result;
        }
        for (Map.Entry<String, Map<String, SubscriptMsgDetailInfo>> entry : subscriptInfo.entrySet()) {
            Map<String, com.taobao.notify.config.SubscriptMsgDetailInfo> subMap =
                    new HashMap<String, com.taobao.notify.config.SubscriptMsgDetailInfo>();
            result.put(entry.getKey(), subMap);
            for (Map.Entry<String, SubscriptMsgDetailInfo> entry2 : entry.getValue().entrySet()) {
                com.taobao.notify.config.SubscriptMsgDetailInfo info = new com.taobao.notify.config.SubscriptMsgDetailInfo();
                info.setPersistence(entry2.getValue().isPersistence());
                info.setWaterMark(entry2.getValue().getWaterMark());
                subMap.put(entry2.getKey(), info);
            }
        }
        return result;
    }

    /**
     * The reason is always copied, but the rollback flag is only ever set, never cleared, because
     * the library status is marked only when the source is rollback-only.
     */
    private void copyStatus(MessageStatus src, com.taobao.notify.remotingclient.MessageStatus dest) {
        dest.setReason(src.getReason());
        if (src.isRollbackOnly()) {
            dest.setRollbackOnly();
        }
    }

    /**
     * 初始化所有的配置
     */
    public synchronized void init() {
        // synchronized together with the flag, so concurrent or repeated calls build only one
        // client.
        if (inited.get()) {
            return;
        }
        // Both name and description are required; the check runs before anything is built, so a
        // failure leaves the bean unchanged.
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(description)) {
            throw new RuntimeException("Name 和 Description 必须设置，不能为空");
        }
        if (null == this.notifyManager) {
            // Captured in a final local because the anonymous class needs it; a listener set after
            // init is never used.
            final MessageListener innerMsgListener = messageListener;
            com.taobao.notify.remotingclient.MessageListener msgListener = null;
            // With no listener set, null is passed to the library client.
            if (null != innerMsgListener) {
                msgListener = new com.taobao.notify.remotingclient.MessageListener() {

                    @Override
                    public void receiveMessage(Message message,
                            com.taobao.notify.remotingclient.MessageStatus status) {
                        // A fresh status for each message; the finally block copies its state back
                        // even when the listener throws, and the exception still propagates.
                        MessageStatus msgStatus = new MessageStatus();
                        try {
                            innerMsgListener.receiveMessage(MessageAccessor.convertFromNotifyMessage(message),
                                    msgStatus);
                        } finally {
                            copyStatus(msgStatus, status);
                        }
                    }
                };
            }
            final CheckMessageListener innerCheckMsgListener = this.checkMessageListener;
            com.taobao.notify.remotingclient.CheckMessageListener checkMsgListener = null;
            // Same wrapping as the message listener, for check messages.
            if (null != innerCheckMsgListener) {
                checkMsgListener = new com.taobao.notify.remotingclient.CheckMessageListener() {

                    @Override
                    public void receiveCheckMessage(Message message,
                            com.taobao.notify.remotingclient.MessageStatus status) {
                        MessageStatus msgStatus = new MessageStatus();
                        try {
                            innerCheckMsgListener.receiveCheckMessage(
                                    MessageAccessor.convertFromNotifyMessage(message), msgStatus);
                        } finally {
                            copyStatus(msgStatus, status);
                        }
                    }
                };
            }
            // The staged pool and message settings go into a single properties object for the
            // constructor.
            AllNotifyClientProperties properties = new AllNotifyClientProperties();
            properties.setCheckMessageTPConfig(checkMessageTPConfig);
            properties.setMessageTPConfig(messageTPConfig);
            properties.setMessageProperties(messageProperties);
            notifyManager = new DefaultNotifyManager(groupId, name, description, msgListener, checkMsgListener,
                    connectionCount, properties);
            // Staged subscriptions and topics are applied right after construction; later changes
            // to the staged fields do not reach the client.
            notifyManager.subscribeMessages(convertSubDetailInfoMap(subscribeMessages));
            notifyManager.resetPublishTopics(publishTopics);
        }
        inited.set(true);
    }

    public SendResult sendMessage(com.taobao.hsfunit.notify.client.message.Message message) {
        // The message is unwrapped to the library's type, and a null library result becomes an
        // unsuccessful SendResult.
        return SendResultConverter.convertFromNotify(notifyManager.sendMessage(MessageAccessor.getMessage(message)));
    }

    public SendResult sendMessage(com.taobao.hsfunit.notify.client.message.Message message, SendMessageCallback runner) {
        // Each send gets its own wrapper; the runner's return value passes through, and its status
        // is copied back even if it throws.
        final SendMessageCallback innerRunner = runner;
        com.taobao.notify.remotingclient.SendMessageCallback callback =
                new com.taobao.notify.remotingclient.SendMessageCallback() {
                    @Override
                    public Object doInTransaction(com.taobao.notify.remotingclient.MessageStatus status) {
                        MessageStatus msgStatus = new MessageStatus();
                        try {
                            return innerRunner.doInTransaction(msgStatus);
                        } finally {
                            copyStatus(msgStatus, status);
                        }
                    }
                };
        return SendResultConverter.convertFromNotify(notifyManager.sendMessage(MessageAccessor.getMessage(message),
                callback));
    }


    /**
     * Read only by init, so this must be set before init.
     */
    public void setCheckMessageListener(CheckMessageListener checkMessageListener) {
        this.checkMessageListener = checkMessageListener;
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public void subscribeMessage(String topic, String messageType, boolean persistence, int waterMark) {
        // Subscribes on the live client; needs init first.
        notifyManager.subscribeMessage(topic, messageType, persistence, waterMark);
    }

    /**
     * Replaces the staged topics instead of adding to them; a null or empty list just clears them,
     * and the change only matters before init.
     */
    public void setPublishTopics(List<String> publishTopics) {
        this.publishTopics.clear();
        if (null != publishTopics && publishTopics.size() > 0) {
            this.publishTopics.addAll(publishTopics);
        }
    }

    /**
     * A null topic is ignored; any other topic goes straight to the live client, which needs init.
     */
    public void addPublishTopic(String topic) {
        if (null != topic) {
            notifyManager.addPublishTopic(topic);
        }
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Passed to the client constructor, so it must be set before init.
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * The thread-pool setters write into config objects that init passes to the client.
     */
    public void setMessageTPCorePoolSize(int corePoolSize) {
        this.messageTPConfig.setCorePoolSize(corePoolSize);
    }

    public void setMessageTPMaxPoolSize(int maxPoolSize) {
        this.messageTPConfig.setMaxPoolSize(maxPoolSize);
    }

    public void setMessageTPKeepAliveTime(long keepAliveTime) {
        this.messageTPConfig.setKeepAliveTime(keepAliveTime);
    }

    public void setMessageTPMaxQueueSize(int maxQueueSize) {
        this.messageTPConfig.setMaxQueueSize(maxQueueSize);
    }

    public void setCheckmessageTPCorePoolSize(int corePoolSize) {
        this.checkMessageTPConfig.setCorePoolSize(corePoolSize);
    }

    public void setCheckmessageTPMaxPoolSize(int maxPoolSize) {
        this.checkMessageTPConfig.setMaxPoolSize(maxPoolSize);
    }

    public void setCheckmessageTPKeepAliveTime(long keepAliveTime) {
        this.checkMessageTPConfig.setKeepAliveTime(keepAliveTime);
    }

    public void setCheckMessageTPMaxQueueSize(int maxQueueSize) {
        this.checkMessageTPConfig.setMaxQueueSize(maxQueueSize);
    }

    public int getConnectionCount() {
        return connectionCount;
    }

    /**
     * Read only when init builds the client.
     */
    public void setConnectionCount(int connectionCount) {
        this.connectionCount = connectionCount;
    }

    public int getMaxStringMessageSize() {
        return messageProperties.getMaxStringMessageSize();
    }

    /**
     * 取得压缩的消息大小
     * 
     * @return
     */
    public int getMessageCompressSize() {
        return messageProperties.getCompressSize();
    }

    /**
     * The message size setters write to the MessageProperties object that init hands to the
     * client.
     */
    public void setMaxStringMessageSize(int messageSize) {
        messageProperties.setMaxStringMessageSize(messageSize);
    }

    public void setMessageCompressSize(int messageSize) {
        messageProperties.setCompressSize(messageSize);
    }

    /**
     * Merges with putAll instead of replacing, so a repeated outer key overwrites its whole inner
     * map; null or empty input is ignored.
     */
    public void setSubscribeMessages(Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeMessages) {
        if (null != subscribeMessages && subscribeMessages.size() > 0) {
            this.subscribeMessages.putAll(subscribeMessages);
        }
    }


    public String getName() {
        return name;
    }


    public String getDescription() {
        return description;
    }


    /**
     * Required by init together with the description.
     */
    public void setName(String name) {
        this.name = name;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Converts the nested map and applies it to the live client; needs init first.
     */
    public void subscribeMessages(Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeMessages) {
        notifyManager.subscribeMessages(convertSubDetailInfoMap(subscribeMessages));
    }


    /**
     * Passes the topics to the live client; the staged set is left as it was.
     */
    public void resetPublishTopics(Collection<String> topics) {
        notifyManager.resetPublishTopics(topics);
    }
}
