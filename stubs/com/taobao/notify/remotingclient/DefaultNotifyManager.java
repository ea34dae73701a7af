// Stand-in for an outside message-broker client library: a client of one broker shared in this JVM,
// which delivers each committed message in the sending thread to every subscribed group.
package com.taobao.notify.remotingclient;

import com.taobao.notify.config.AllNotifyClientProperties;
import com.taobao.notify.config.SubscriptMsgDetailInfo;
import com.taobao.notify.message.Message;
import com.taobao.notify.utils.LoggerPrefix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Publishes to and subscribes on the in-JVM broker. Every manager built stays registered with the
 * broker. Each group subscribed to a message's topic and type gets its own copy once; when several
 * managers share a group, they take turns. A delivery marked rollback-only, or whose listener
 * throws, is repeated, up to {@value #MAX_DELIVERIES} deliveries.
 */
public class DefaultNotifyManager {

    private static final Log LOG = LogFactory.getLog(DefaultNotifyManager.class);
    private static final String LOG_PREFIX = LoggerPrefix.makeLogPrefix(DefaultNotifyManager.class);
    private static final int MAX_DELIVERIES = 3;
    private static final List<DefaultNotifyManager> MANAGERS = new CopyOnWriteArrayList<DefaultNotifyManager>();
    private static final AtomicInteger NEXT_MEMBER = new AtomicInteger();
    private static final String HOST_NAME = localHostName();

    private final String groupId;
    private final MessageListener messageListener;
    private final CheckMessageListener checkMessageListener;
    /** Topic, then message type, then subscription details. */
    private final Map<String, Map<String, SubscriptMsgDetailInfo>> subscriptions =
            new ConcurrentHashMap<String, Map<String, SubscriptMsgDetailInfo>>();
    private volatile Set<String> publishTopics = new CopyOnWriteArraySet<String>();

    /**
     * Registers the manager with the broker. A null message listener means it receives nothing;
     * name, description, connection count and properties are not used.
     */
    public DefaultNotifyManager(String groupId, String name, String description, MessageListener messageListener,
            CheckMessageListener checkMessageListener, int connectionCount, AllNotifyClientProperties properties) {
        this.groupId = groupId;
        this.messageListener = messageListener;
        this.checkMessageListener = checkMessageListener;
        MANAGERS.add(this);
    }

    /**
     * Adds subscriptions, keyed by topic, then message type.
     */
    public void subscribeMessages(Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeInfo) {
        for (Map.Entry<String, Map<String, SubscriptMsgDetailInfo>> entry : subscribeInfo.entrySet()) {
            typesOf(entry.getKey()).putAll(entry.getValue());
        }
    }

    public void subscribeMessage(String topic, String messageType, boolean persistence, int waterMark) {
        SubscriptMsgDetailInfo info = new SubscriptMsgDetailInfo();
        info.setPersistence(persistence);
        info.setWaterMark(waterMark);
        typesOf(topic).put(messageType, info);
    }

    /**
     * Replaces the topics this manager may send to; null leaves none.
     */
    public void resetPublishTopics(Collection<String> topics) {
        publishTopics = topics == null ? new CopyOnWriteArraySet<String>() : new CopyOnWriteArraySet<String>(topics);
    }

    public void addPublishTopic(String topic) {
        publishTopics.add(topic);
    }

    /**
     * Stamps, commits and delivers the message; fails when its topic is not a publish topic.
     */
    public SendResult sendMessage(Message message) {
        SendResult result = new SendResult();
        if (checkTopic(message, result)) {
            stamp(message);
            commit(message, result);
        }
        return result;
    }

    /**
     * Runs the local transaction first. Rollback-only drops the message; a RuntimeException is
     * kept in the result and this manager's check listener decides (no listener drops it).
     */
    public SendResult sendMessage(Message message, SendMessageCallback callback) {
        SendResult result = new SendResult();
        if (!checkTopic(message, result)) {
            return result;
        }
        stamp(message);
        MessageStatus status = new MessageStatus();
        try {
            result.setModel(callback.doInTransaction(status));
        } catch (RuntimeException e) {
            result.setRuntimeException(e);
            final MessageStatus check = new MessageStatus();
            if (checkMessageListener == null) {
                check.setRollbackOnly();
                check.setReason("Transaction failed and there is no check message listener: " + e);
            } else if (!succeeded(() -> checkMessageListener.receiveCheckMessage(message, check), check)) {
                check.setRollbackOnly();
            }
            status = check;
        }
        if (status.isRollbackOnly()) {
            result.setErrorMessage(status.getReason());
        } else {
            commit(message, result);
        }
        return result;
    }

    /** Sets an error on the result unless the message's topic is a publish topic of this manager. */
    private boolean checkTopic(Message message, SendResult result) {
        if (publishTopics.contains(message.getTopic())) {
            return true;
        }
        result.setErrorMessage("Topic " + message.getTopic() + " is not a publish topic of group " + groupId);
        return false;
    }

    /** Gives the message a fresh id, its times and the publisher host name. */
    private static void stamp(Message message) {
        long now = System.currentTimeMillis();
        UUID uuid = UUID.randomUUID();
        message.setMessageId(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array());
        message.setBornTime(now);
        message.setGMTCreate(now);
        message.setPublisherHostName(HOST_NAME);
    }

    private static void commit(Message message, SendResult result) {
        message.setCommitted(true);
        deliver(message);
        result.setMessageId(message.getMessageId());
        result.setSuccess(true);
    }

    /** Gives each subscribed group its own copy, through one of its members. */
    private static void deliver(Message message) {
        Map<String, List<DefaultNotifyManager>> groups = new LinkedHashMap<String, List<DefaultNotifyManager>>();
        for (DefaultNotifyManager manager : MANAGERS) {
            if (manager.messageListener != null && manager.subscribes(message.getTopic(), message.getMessageType())) {
                List<DefaultNotifyManager> members = groups.get(manager.groupId);
                if (members == null) {
                    members = new ArrayList<DefaultNotifyManager>();
                    groups.put(manager.groupId, members);
                }
                members.add(manager);
            }
        }
        for (List<DefaultNotifyManager> members : groups.values()) {
            DefaultNotifyManager member = members.get(Math.floorMod(NEXT_MEMBER.getAndIncrement(), members.size()));
            final Message copy = copyOf(message);
            for (short count = 1; count <= MAX_DELIVERIES; count++) {
                copy.setDeliverCount(count);
                copy.setGMTLastDelivery(System.currentTimeMillis());
                final MessageStatus status = new MessageStatus();
                if (succeeded(() -> member.messageListener.receiveMessage(copy, status), status)) {
                    break;
                }
            }
        }
    }

    /** Runs a listener call; true when it returned without marking the status rollback-only. */
    private static boolean succeeded(Runnable listenerCall, MessageStatus status) {
        try {
            listenerCall.run();
        } catch (RuntimeException e) {
            LOG.warn(LOG_PREFIX + "Listener failed", e);
            status.setReason("Listener failed: " + e);
            return false;
        }
        return !status.isRollbackOnly();
    }

    private boolean subscribes(String topic, String messageType) {
        if (topic == null || messageType == null) {
            return false;
        }
        Map<String, SubscriptMsgDetailInfo> types = subscriptions.get(topic);
        return types != null && types.containsKey(messageType);
    }

    private Map<String, SubscriptMsgDetailInfo> typesOf(String topic) {
        Map<String, SubscriptMsgDetailInfo> types = subscriptions.get(topic);
        if (types == null) {
            subscriptions.putIfAbsent(topic, new ConcurrentHashMap<String, SubscriptMsgDetailInfo>());
            types = subscriptions.get(topic);
        }
        return types;
    }

    private static Message copyOf(Message message) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(message);
            out.close();
            return (Message) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy message for delivery", e);
        }
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
