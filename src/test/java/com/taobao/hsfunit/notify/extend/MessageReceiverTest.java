/*
 * Tests MessageReceiver dispatching messages by topic and type to MessageWorkers. Each worker
 * converts the body with a Converter and runs a processor. setUp registers workers for types "a",
 * "b" and "fail", and subscribes the receiving bean to each type through SubscriptionHelper. It
 * also makes the receiver the sender's check listener. processed records each "type:value" a
 * worker handled. deliveries records the deliver count of every conversion, so redeliveries show
 * up. Each test gets its own topic and fresh lists.
 */
package com.taobao.hsfunit.notify.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.taobao.hsfunit.notify.client.MessageStatus;
import com.taobao.hsfunit.notify.client.NotifyManagerBean;
import com.taobao.hsfunit.notify.client.SendMessageCallback;
import com.taobao.hsfunit.notify.client.SendResult;
import com.taobao.hsfunit.notify.client.message.Message;
import com.taobao.hsfunit.notify.client.message.StringMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

/** The receiver is the listener of the receiving bean and the check listener of the sender. */
public class MessageReceiverTest {

    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * A fresh topic per test instance, so receivers from earlier tests never see these messages.
     */
    private final String topic = "MessageReceiverTest.topic" + SEQ.incrementAndGet();
    private final MessageReceiver receiver = new MessageReceiver();
    private final List<String> processed = new ArrayList<>();
    private final List<Short> deliveries = new ArrayList<>();
    private NotifyManagerBean sender;

    /** Body to Integer, noting each delivery count. */
    private class Converter extends TypedMessageConverter<Integer> {
        private final String type;

        Converter(String type) {
            this.type = type;
        }

        public String getMessageTopic() {
            return topic;
        }

        public String getMessageType() {
            return type;
        }

        public Integer fromMessage(Message message) {
            // Recorded on every conversion, so each redelivery of a message adds its count.
            deliveries.add(message.getDeliverCount());
            return Integer.valueOf(((StringMessage) message).getBody());
        }

        /**
         * Only the body is set here; routing by topic and type relies on toMessage using
         * getMessageTopic and getMessageType.
         */
        protected Message toTypedMessage(Integer value) {
            StringMessage message = new StringMessage();
            message.setBody(String.valueOf(value));
            return message;
        }
    }

    /** A worker whose processor notes "type:value" and, for type "fail", fails with a reason. */
    private MessageWorker<Integer> worker(final String type) {
        MessageWorker<Integer> worker = new MessageWorker<>();
        worker.setMessageConverter(new Converter(type));
        worker.setMessageProcessor((value, status) -> {
            processed.add(type + ":" + value);
            if ("fail".equals(type)) {
                // A failed status with a reason makes the receiver roll the message back.
                status.setSuccess(false);
                status.setReason("refused");
            }
        });
        return worker;
    }

    private NotifyManagerBean bean(String group) {
        NotifyManagerBean bean = new NotifyManagerBean();
        bean.setGroupId(topic + group);
        bean.setName(group);
        bean.setDescription(group);
        bean.setPublishTopics(Collections.singletonList(topic));
        return bean;
    }

    @Before
    public void setUp() throws Exception {
        SubscriptionHelper helper = new SubscriptionHelper();
        for (String type : new String[] {"a", "b", "fail"}) {
            receiver.addMessageHandler(worker(type));
            helper.addSubscription(topic, type, false);
        }
        NotifyManagerBean receiving = bean(".in");
        receiving.setMessageListener(receiver);
        receiving.init();
        // The helper gets the receiving bean only after that bean's init, and subscribes it in its
        // own init.
        helper.setNotifyManager(receiving);
        helper.init();
        sender = bean(".out");
        // With the receiver as check listener, transactional sends whose callback throws are
        // decided by its check workers.
        sender.setCheckMessageListener(receiver);
        sender.init();
    }

    private Message message(String type, int value) {
        return new Converter(type).toMessage(value);
    }

    @Test
    public void routesEachMessageByTopicAndTypeToItsWorker() {
        assertTrue(sender.sendMessage(message("b", 2)).isSuccess());
        assertTrue(sender.sendMessage(message("a", 1)).isSuccess());

        // Each message went to the worker for its type, in send order, before sendMessage
        // returned.
        assertEquals(Arrays.asList("b:2", "a:1"), processed);
    }

    @Test
    public void failedProcessStatusRollsBackAndTheMessageComesAgain() {
        sender.sendMessage(message("fail", 5));

        // The rollback makes the message arrive again; it is processed three times with deliver
        // counts 1, 2 and 3, and no more.
        assertEquals(Arrays.asList("fail:5", "fail:5", "fail:5"), processed);
        assertEquals(Arrays.asList((short) 1, (short) 2, (short) 3), deliveries);
    }

    /** Direct calls: the broker keeps the reason. */
    @Test
    public void rollbackCarriesAReason() {
        StringMessage otherTopic = (StringMessage) message("a", 1);
        otherTopic.setTopic(topic + ".other");
        // An unregistered type and an unknown topic both end rolled back with a reason, and no
        // processor runs.
        for (Message message : new Message[] {message("none", 1), otherTopic}) {
            MessageStatus status = new MessageStatus();
            receiver.receiveMessage(message, status);
            assertTrue(status.isRollbackOnly());
            assertNotNull(status.getReason());
        }
        MessageStatus failed = new MessageStatus();
        receiver.receiveMessage(message("fail", 1), failed);
        assertTrue(failed.isRollbackOnly());
        assertEquals("refused", failed.getReason());
        // Called directly with no broker, the failed message is processed only once.
        assertEquals(Collections.singletonList("fail:1"), processed);
    }

    /** Check worker for type "a" commits even values; type "b" has no check worker. */
    @Test
    public void checkMessageGoesToItsCheckWorker() {
        List<Integer> checked = new ArrayList<>();
        CheckMessageWorker<Integer> checker = new CheckMessageWorker<>();
        checker.setMessageConverter(new Converter("a"));
        checker.setCheckMessageProcessor((value, status) -> {
            checked.add(value);
            // Commits even values and rolls back odd ones: 2 commits, 3 rolls back.
            status.setSuccess(value % 2 == 0);
        });
        receiver.addCheckHandler(checker);

        // The callback throws so that each send's outcome is left to the receiver's check
        // handlers.
        SendMessageCallback failing = status -> {
            throw new IllegalStateException("unknown outcome");
        };
        SendResult committed = sender.sendMessage(message("a", 2), failing);
        SendResult rolledBack = sender.sendMessage(message("a", 3), failing);
        SendResult unchecked = sender.sendMessage(message("b", 4), failing);

        // Only type "a" messages reach the checker; "b" has no check worker and ends rolled back.
        assertEquals(Arrays.asList(2, 3), checked);
        assertTrue(committed.isSuccess());
        assertFalse(rolledBack.isSuccess());
        assertFalse(unchecked.isSuccess());
        // Only the committed message was delivered; 3 and 4 were rolled back, so no worker saw
        // them.
        assertEquals(Collections.singletonList("a:2"), processed);
    }
}
