/*
 * Tests NotifyManagerBean's plain and transactional sends between two beans in different groups
 * sharing one topic. The receiving bean's listener appends to received. Each assertion on received
 * comes right after sendMessage returns, so the tests need delivery to finish within the send
 * call. In a transactional send, the callback's return value becomes the model and a rollback
 * reason becomes the error message. The check listener decides when the callback throws.
 */
package com.taobao.hsfunit.notify.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.taobao.hsfunit.notify.client.message.BytesMessage;
import com.taobao.hsfunit.notify.client.message.Message;
import com.taobao.hsfunit.notify.client.message.StringMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class NotifyManagerBeanTest {

    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final String TYPE = "NotifyManagerBeanTest.type";

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh topic. Beans left
     * subscribed by earlier tests are on other topics and see none of these messages.
     */
    private final String topic = "NotifyManagerBeanTest.topic" + SEQ.incrementAndGet();
    private final List<Message> received = new ArrayList<>();

    /** Inits a bean publishing on the topic; a receiving one subscribes and keeps what it gets. */
    private NotifyManagerBean bean(boolean receiving, CheckMessageListener check) {
        NotifyManagerBean bean = new NotifyManagerBean();
        // Separate ".in" and ".out" groups keep the sender and receiver apart on the same topic.
        bean.setGroupId(topic + (receiving ? ".in" : ".out"));
        bean.setName("nmb");
        bean.setDescription("nmb");
        bean.setPublishTopics(Collections.singletonList(topic));
        if (receiving) {
            bean.setSubscribeMessages(Collections.singletonMap(topic,
                    Collections.singletonMap(TYPE, new SubscriptMsgDetailInfo())));
            // The listener leaves the status untouched, so each delivered message is accepted.
            bean.setMessageListener((message, status) -> received.add(message));
        }
        bean.setCheckMessageListener(check);
        // init comes after every setter, since it builds the bean from them.
        bean.init();
        return bean;
    }

    private StringMessage text(String body) {
        StringMessage message = new StringMessage();
        message.setTopic(topic);
        message.setMessageType(TYPE);
        message.setBody(body);
        return message;
    }

    @Test
    public void sentMessagesReachTheSubscriberIntact() throws Exception {
        NotifyManagerBean sender = bean(false, null);
        // Only the listener matters here; the bean stays subscribed though its reference is
        // dropped.
        bean(true, null);
        BytesMessage bytes = new BytesMessage();
        bytes.setTopic(topic);
        bytes.setMessageType(TYPE);
        bytes.setBody(new byte[] {1, 2, 3});
        bytes.setIntProperty("count", 42);
        StringMessage text = text("hello");
        text.setStringProperty("who", "me");

        SendResult bytesResult = sender.sendMessage(bytes);
        assertTrue(sender.sendMessage(text).isSuccess());

        assertTrue(bytesResult.isSuccess());
        // Delivered in send order: bytes first, then text, with bodies and typed properties
        // intact.
        assertEquals(2, received.size());
        BytesMessage gotBytes = (BytesMessage) received.get(0);
        assertArrayEquals(new byte[] {1, 2, 3}, gotBytes.getBody());
        assertEquals(42, gotBytes.getIntProperty("count"));
        StringMessage gotText = (StringMessage) received.get(1);
        assertEquals("hello", gotText.getBody());
        assertEquals("me", gotText.getStringProperty("who"));

        StringMessage stray = text("stray");
        // The topic is not in the publish topics, so the send is refused with an error message and
        // nothing arrives.
        stray.setTopic(topic + ".unpublished");
        SendResult strayResult = sender.sendMessage(stray);
        assertFalse(strayResult.isSuccess());
        assertNotNull(strayResult.getErrorMessage());
        assertEquals(2, received.size());
    }

    /** A refused init builds nothing and can be retried. */
    @Test
    public void initWithoutNameOrDescriptionIsRefused() {
        NotifyManagerBean bean = new NotifyManagerBean();
        bean.setPublishTopics(Collections.singletonList(topic));
        bean.setDescription("no name");
        // Refused for lacking a name, then at 603 for an empty description. The same bean still
        // inits once both are set, so a refused init leaves it reusable.
        assertThrows(RuntimeException.class, bean::init);
        bean.setName("named");
        bean.setDescription("");
        assertThrows(RuntimeException.class, bean::init);
        bean.setDescription("described");
        bean.init();
        assertTrue(bean.sendMessage(text("after retry")).isSuccess());
    }

    @Test
    public void transactionCommitsOrRollsBack() {
        NotifyManagerBean sender = bean(false, null);
        bean(true, null);

        // The callback runs as the local transaction; a normal return commits, its value becomes
        // the model, and the message is then delivered.
        SendResult committed = sender.sendMessage(text("commit"), status -> "saved");
        assertTrue(committed.isSuccess());
        assertEquals("saved", committed.getModel());
        assertEquals(1, received.size());

        // Marking rollback-only aborts the send: the reason becomes the error message and no
        // second message arrives.
        SendResult rolledBack = sender.sendMessage(text("rollback"), status -> {
            status.setRollbackOnly();
            status.setReason("undo");
            return null;
        });
        assertFalse(rolledBack.isSuccess());
        assertEquals("undo", rolledBack.getErrorMessage());
        assertEquals(1, received.size());
    }

    @Test
    public void throwingTransactionIsDecidedByTheCheckListener() {
        // Asked only when the callback throws, this check listener rolls back a body of "drop" and
        // lets any other body commit.
        NotifyManagerBean sender = bean(false, (message, status) -> {
            if ("drop".equals(((StringMessage) message).getBody())) {
                status.setRollbackOnly();
            }
        });
        bean(true, null);
        IllegalStateException failure = new IllegalStateException("local transaction failed");
        SendMessageCallback failing = status -> {
            throw failure;
        };

        SendResult kept = sender.sendMessage(text("keep"), failing);
        assertTrue(kept.isSuccess());
        // The callback's exception is kept on the result, the same instance, rather than thrown
        // out of sendMessage.
        assertSame(failure, kept.getRuntimeException());
        assertEquals(1, received.size());
        assertEquals("keep", ((StringMessage) received.get(0)).getBody());

        SendResult dropped = sender.sendMessage(text("drop"), failing);
        assertFalse(dropped.isSuccess());
        // "drop" was rolled back by the check listener, so the count stays at one.
        assertEquals(1, received.size());
    }
}
