/*
 * Tests SyncManagerBean configured through its SyncManager interface, where a plain send and a
 * transactional send both reach a subscriber. It also tests setGroupId. Empty or null ids are
 * ignored, and a host that resolves to the loopback address is refused. Otherwise the host address
 * is appended with an underscore. That last case runs in a child JVM so the host name can be
 * resolved to a chosen address.
 */
package com.taobao.hsfunit.notify.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.taobao.hsfunit.notify.client.message.Message;
import com.taobao.hsfunit.notify.client.message.StringMessage;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

public class SyncManagerBeanTest {

    /**
     * A fixed topic shared by every test in the class.
     */
    private static final String TOPIC = "SyncManagerBeanTest.topic";
    private static final String TYPE = "SyncManagerBeanTest.type";

    /** Inits a bean set up through SyncManager; with a listener it subscribes. */
    private SyncManager manager(MessageListener listener) {
        SyncManagerBean bean = new SyncManagerBean();
        bean.setName("sync");
        bean.setDescription("sync");
        SyncManager manager = bean;
        manager.setPublishTopics(Collections.singletonList(TOPIC));
        if (listener != null) {
            manager.setSubscribeMessages(Collections.singletonMap(TOPIC,
                    Collections.singletonMap(TYPE, new SubscriptMsgDetailInfo())));
            manager.setMessageListener(listener);
        }
        bean.init();
        return manager;
    }

    @Test
    public void sendsAndReceivesThroughTheSyncManagerInterface() throws Exception {
        List<Message> received = new ArrayList<>();
        SyncManager sender = manager(null);
        manager((message, status) -> received.add(message));
        StringMessage message = new StringMessage();
        message.setTopic(TOPIC);
        message.setMessageType(TYPE);
        message.setBody("sync");
        message.setLongProperty("id", 7L);

        assertTrue(sender.sendMessage(message).isSuccess());
        // The same message object is sent a second time, inside a transaction whose callback
        // return value becomes the model.
        SendResult committed = sender.sendMessage(message, status -> "model");

        assertTrue(committed.isSuccess());
        assertEquals("model", committed.getModel());
        assertEquals(2, received.size());
        assertEquals("sync", ((StringMessage) received.get(0)).getBody());
        // A long property survives delivery next to the body.
        assertEquals(7L, received.get(0).getLongProperty("id"));
    }

    /** An empty id is ignored; a loopback address is refused. */
    @Test
    public void setGroupIdRefusesTheLoopbackAddress() throws Exception {
        SyncManagerBean bean = new SyncManagerBean();
        // Both calls are ignored, so the group id stays null.
        bean.setGroupId("");
        bean.setGroupId(null);
        assertNull(bean.getGroupId());
        assumeTrue("127.0.0.1".equals(InetAddress.getLocalHost().getHostAddress()));
        assertThrows(RuntimeException.class, () -> bean.setGroupId("sync"));
        assertNull(bean.getGroupId());
    }

    /** Runs SetGroupIdMain in a JVM whose host name resolves to 10.1.2.3. */
    @Test(timeout = 60000)
    public void setGroupIdAppendsTheHostAddress() throws Exception {
        // A temporary hosts file maps this machine's name to 10.1.2.3. The JDK property
        // jdk.net.hosts.file makes the child JVM resolve names from it.
        File hosts = File.createTempFile("SyncManagerBeanTest", ".hosts");
        hosts.deleteOnExit();
        String line = "10.1.2.3 " + InetAddress.getLocalHost().getHostName() + "\n";
        Files.write(hosts.toPath(), line.getBytes(StandardCharsets.UTF_8));
        // The child runs the same Java with the same class path, and stderr is merged into the
        // output read below.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djdk.net.hosts.file=" + hosts, "-cp", System.getProperty("java.class.path"),
                SetGroupIdMain.class.getName(), "sync").redirectErrorStream(true).start();
        // The "\A" delimiter makes the whole output one token, read until the child exits.
        String out = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next().trim();

        assertEquals(out, "sync_10.1.2.3", out.substring(out.lastIndexOf('\n') + 1));
    }
}
