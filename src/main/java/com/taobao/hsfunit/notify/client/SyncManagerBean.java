/*
 * Adapts the library's DefaultNotifyManager to the SyncManager interface as a configurable bean.
 * Setters collect group, name, description, listeners, subscriptions, publish topics, thread-pool
 * and message-size settings into fields. init then wraps the listeners, builds the
 * DefaultNotifyManager from those fields, and pushes the stored subscriptions and publish topics
 * to it. Sending, single-topic subscribing, adding publish topics and resetting publish topics all
 * call the manager directly, so init must run first. Wrapper messages and statuses are translated
 * to and from the library types on each call.
 */
package com.taobao.hsfunit.notify.client;

import com.alibaba.common.lang.StringUtil;
import com.alibaba.common.lang.SystemUtil;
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

/** SyncManager的spring bean.
 */
public class SyncManagerBean implements NotifyManager, SyncManager {
    private String groupId;
    /**
     * Topics stored by setPublishTopics and handed to the manager once, in init; as a set, a topic
     * given twice is kept once.
     */
    private Set<String> publishTopics = new HashSet<String>();

    /**
     * Subscriptions keyed by message type and then by topic, collected by setSubscribeMessages and
     * converted and sent to the manager once, in init.
     */
    private Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeMessages = new HashMap<String, Map<String, SubscriptMsgDetailInfo>>();
    private MessageListener messageListener;
    private CheckMessageListener checkMessageListener;
    private DefaultNotifyManager notifyManager;
    /**
     * Set to true only after init finishes without throwing, so an init that fails on its checks
     * can be called again.
     */
    private AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * Thread-pool settings for received messages, filled by the setMessageTP setters and attached
     * to the client properties in init.
     */
    private ThreadPoolConfig messageTPConfig = new ThreadPoolConfig();
    /**
     * Thread-pool settings for check messages, filled by the setCheckmessageTP setters and
     * attached to the client properties in init.
     */
    private ThreadPoolConfig checkMessageTPConfig = new ThreadPoolConfig();
    private MessageProperties messageProperties = new MessageProperties();
    /**
     * Broker connection count, 1 unless changed; it is only read by the DefaultNotifyManager
     * constructor in init, so it matters only before init.
     */
    private int connectionCount = 1;
    private String name;
    private String description;

    /**
     * Copies the wrapper subscription map into the library's own type, keeping the type-to-topic
     * nesting and copying persistence and waterMark for each entry. A null map gives an empty
     * result, and an empty inner map still yields an empty entry for its message type.
     */
    private Map<String, Map<String, com.taobao.notify.config.SubscriptMsgDetailInfo>> convertSubDetailInfoMap(
            final Map<String, Map<String, SubscriptMsgDetailInfo>> subscriptInfo) {
        Map<String, Map<String, com.taobao.notify.config.SubscriptMsgDetailInfo>> result = new HashMap<String, Map<String, com.taobao.notify.config.SubscriptMsgDetailInfo>>();
        if (null == subscriptInfo) {
            return result;
        }
        for (Map.Entry<String, Map<String, SubscriptMsgDetailInfo>> entry : subscriptInfo.entrySet()) {
            Map<String, com.taobao.notify.config.SubscriptMsgDetailInfo> subMap = new HashMap<String, com.taobao.notify.config.SubscriptMsgDetailInfo>();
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
     * Carries a listener's verdict back to the library status: the reason is always copied, while
     * rollback-only is set only when the source has it and is never cleared here.
     */
    private void copyStatus(final MessageStatus src, final com.taobao.notify.remotingclient.MessageStatus dest) {
        dest.setReason(src.getReason());
        if (src.isRollbackOnly()) {
            dest.setRollbackOnly();
        }
    }

    /**
     * Synchronized together with the inited check, so repeated or concurrent calls build the
     * manager at most once.
     */
    public synchronized void init() {
        if (inited.get()) {
            return;
        }
        // Name and description are checked before anything is built; failing here leaves inited
        // false and notifyManager null.
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(description)) {
            throw new RuntimeException("Name 和 Description 必须设置，不能为空");
        }
        if (null == notifyManager) {
            // Each user listener is wrapped only if it is set, otherwise null is passed on.
            // Listeners are read here once, so setting a listener after init does not change
            // delivery.
            com.taobao.notify.remotingclient.MessageListener msgListener = null;
            final MessageListener innerMsgListener = this.messageListener;
            if (null != innerMsgListener) {
                msgListener = new com.taobao.notify.remotingclient.MessageListener() {
                    @Override
                    public void receiveMessage(final Message message, final com.taobao.notify.remotingclient.MessageStatus status) {
                        // A fresh wrapper status for each message. Copying it back in finally
                        // means a reason or rollback-only set before the listener throws still
                        // reaches the library status. The converted message is null for a type
                        // that is neither bytes nor string.
                        MessageStatus msgStatus = new MessageStatus();
                        try {
                            innerMsgListener.receiveMessage(MessageAccessor.convertFromNotifyMessage(message), msgStatus);
                        } finally {
                            copyStatus(msgStatus, status);
                        }
                    }
                };
            }
            com.taobao.notify.remotingclient.CheckMessageListener checkMsgListener = null;
            final CheckMessageListener innerCheckMsgListener = this.checkMessageListener;
            if (null != innerCheckMsgListener) {
                checkMsgListener = new com.taobao.notify.remotingclient.CheckMessageListener() {
                    @Override
                    public void receiveCheckMessage(final Message message, final com.taobao.notify.remotingclient.MessageStatus status) {
                        // Same bridge as for normal messages, applied to transaction check
                        // callbacks.
                        MessageStatus msgStatus = new MessageStatus();
                        try {
                            innerCheckMsgListener.receiveCheckMessage(MessageAccessor.convertFromNotifyMessage(message), msgStatus);
                        } finally {
                            copyStatus(msgStatus, status);
                        }
                    }
                };
            }
            // The bean's own config objects are passed by reference into the client properties,
            // along with the message size settings.
            AllNotifyClientProperties properties = new AllNotifyClientProperties();
            properties.setCheckMessageTPConfig(this.checkMessageTPConfig);
            properties.setMessageTPConfig(this.messageTPConfig);
            properties.setMessageProperties(this.messageProperties);
            this.notifyManager =
                    new DefaultNotifyManager(this.groupId, name, description, msgListener, checkMsgListener, connectionCount,
                            properties);
            // Subscriptions and publish topics can only be pushed after the manager has been
            // constructed.
            this.notifyManager.subscribeMessages(this.convertSubDetailInfoMap(this.subscribeMessages));
            this.notifyManager.resetPublishTopics(publishTopics);
        }
        inited.set(true);
    }

    @Override
    public SendResult sendMessage(final com.taobao.hsfunit.notify.client.message.Message message) {
        // Unwraps the message, sends it through the manager and converts the library result back;
        // requires init.
        return SendResultConverter.convertFromNotify(this.notifyManager.sendMessage(MessageAccessor.getMessage(message)));
    }

    @Override
    public SendResult sendMessage(final com.taobao.hsfunit.notify.client.message.Message message, final SendMessageCallback runner) {
        // Bridges the user's transaction callback: its return value is passed through unchanged,
        // and its status is copied back in finally, even if the callback throws.
        com.taobao.notify.remotingclient.SendMessageCallback callback =
                new com.taobao.notify.remotingclient.SendMessageCallback() {
                    @Override
                    public Object doInTransaction(com.taobao.notify.remotingclient.MessageStatus status) {
                        MessageStatus msgStatus = new MessageStatus();
                        try {
                            return runner.doInTransaction(msgStatus);
                        } finally {
                            copyStatus(msgStatus, status);
                        }

                    }
                };
        return SendResultConverter.convertFromNotify(this.notifyManager.sendMessage(MessageAccessor.getMessage(message), callback));
    }

    public void setCheckMessageListener(final CheckMessageListener checkMessageListener) {
        this.checkMessageListener = checkMessageListener;
    }

    public void setMessageListener(final MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public void subscribeMessage(final String topic, final String messageType, final boolean persistSub, final int waterMark) {
        // Goes straight to the manager, so unlike setSubscribeMessages it needs init and does not
        // record the subscription in subscribeMessages.
        this.notifyManager.subscribeMessage(topic, messageType, persistSub, waterMark);
    }

    @Override
    public void setPublishTopics(final List<String> publishTopics) {
        // Replaces rather than merges, so a null or empty list leaves the stored set empty; the
        // set is only read by init.
        this.publishTopics.clear();
        if (null != publishTopics && publishTopics.size() > 0) {
            this.publishTopics.addAll(publishTopics);
        }
    }

    @Override
    public void addPublishTopic(final String topic) {
        // A null topic is ignored; any other topic goes directly to the manager, which must
        // already exist.
        if (null != topic) {
            this.notifyManager.addPublishTopic(topic);
        }
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * 组ID会追加本机地址，取不到真实地址时抛出异常
     */
    public void setGroupId(final String groupId) {
        // A null or empty group ID leaves the field unchanged. Otherwise the host address is
        // appended: group "orders" on a host with address A becomes "orders_A". A loopback host
        // address throws instead.
        if (!StringUtil.isEmpty(groupId)) {
            final String hostAddress = SystemUtil.getHostInfo().getAddress();
            if (hostAddress.equals("127.0.0.1")) {
                throw new RuntimeException("获取主机地址失败");
            }
            this.groupId = groupId + "_" + hostAddress;
        }
    }

    public void setMessageTPCorePoolSize(final int corePoolSize) {
        messageTPConfig.setCorePoolSize(corePoolSize);

    }

    public void setMessageTPMaxPoolSize(final int maxPoolSize) {
        messageTPConfig.setMaxPoolSize(maxPoolSize);
    }

    public void setMessageTPKeepAliveTime(final long keepAliveTime) {
        messageTPConfig.setKeepAliveTime(keepAliveTime);
    }

    public void setMessageTPMaxQueueSize(final int maxQueueSize) {
        messageTPConfig.setMaxQueueSize(maxQueueSize);

    }

    public void setCheckmessageTPCorePoolSize(final int corePoolSize) {
        checkMessageTPConfig.setCorePoolSize(corePoolSize);
    }

    public void setCheckmessageTPMaxPoolSize(final int maxPoolSize) {
        checkMessageTPConfig.setMaxPoolSize(maxPoolSize);
    }

    public void setCheckmessageTPKeepAliveTime(final long keepAliveTime) {
        checkMessageTPConfig.setKeepAliveTime(keepAliveTime);
    }

    public void setCheckMessageTPMaxQueueSize(final int maxQueueSize) {
        checkMessageTPConfig.setMaxQueueSize(maxQueueSize);
    }

    @Override
    public int getConnectionCount() {
        return this.connectionCount;
    }

    @Override
    public void setConnectionCount(final int connectionCount) {
        this.connectionCount = connectionCount;
    }

    @Override
    public int getMaxStringMessageSize() {
        // The size limits read and write the shared messageProperties, which init hands to the
        // manager.
        return this.messageProperties.getMaxStringMessageSize();
    }

    @Override
    public int getMessageCompressSize() {
        return this.messageProperties.getCompressSize();
    }

    @Override
    public void setMaxStringMessageSize(final int size) {
        this.messageProperties.setMaxStringMessageSize(size);

    }

    @Override
    public void setMessageCompressSize(final int size) {
        this.messageProperties.setCompressSize(size);
    }

    @Override
    public void setSubscribeMessages(final Map<String, Map<String, SubscriptMsgDetailInfo>> subscriptInfo) {
        // Merges into the stored map at the message-type level: a type already present has its
        // whole topic map replaced, not merged topic by topic. Null or empty input changes
        // nothing, and the map is only used by init.
        if (null != subscriptInfo && subscriptInfo.size() > 0) {
            this.subscribeMessages.putAll(subscriptInfo);
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public void subscribeMessages(final Map<String, Map<String, SubscriptMsgDetailInfo>> subscriptInfo) {
        // Unlike setSubscribeMessages, this skips the stored map and subscribes through the
        // manager at once after converting; it needs init.
        this.notifyManager.subscribeMessages(this.convertSubDetailInfoMap(subscriptInfo));
    }

    @Override
    public void resetPublishTopics(final Collection<String> publishTopics) {
        // Delegates directly and leaves the stored publishTopics set unchanged.
        this.notifyManager.resetPublishTopics(publishTopics);
    }

}
