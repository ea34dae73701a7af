package com.taobao.hsfunit.tbremoting.invoke.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taobao.hsfunit.TestServices;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ReliableInvokeComponentTest {

    /**
     * Receives the results of reliable calls to echo.
     */
    public static class CallbackHandler {
        final List<Object> received = new ArrayList<Object>();

        public void echo_callback(Object invokeContext, Object result, Throwable t) {
            received.add(invokeContext);
            received.add(result);
            received.add(t);
        }
    }

    /**
     * Publishes a provider that takes reliable calls, and gives a consumer whose method is a
     * reliable call with its result sent back to the handler.
     */
    private static ServiceMetadata reliableConsumer(String version, boolean providerCallsBack, String method,
            CallbackHandler handler) throws Exception {
        ServiceMetadata provider = TestServices.metadata(version);
        provider.setSupportAsyn(true);
        provider.setReliableCallback(providerCallsBack);
        TestServices.publish(provider);
        ServiceMetadata consumer = TestServices.metadata(version);
        ServiceMetadata.AsyncallMethod asyncall = new ServiceMetadata.AsyncallMethod();
        asyncall.setName(method);
        asyncall.setType("reliable");
        consumer.addAsyncallMethod(asyncall);
        consumer.setReliableCallback(true);
        consumer.setCallbackHandler(handler);
        return consumer;
    }

    @Test
    public void reliableCallGoesThroughTheBrokerAndResultReachesTheHandler() throws Exception {
        CallbackHandler handler = new CallbackHandler();
        ServiceMetadata consumer = reliableConsumer("reliable", true, "echo", handler);

        consumer.getInvokeContext().set("context-1");
        assertNull(TestServices.consume(consumer).echo("kept"));

        assertEquals("[context-1, kept, null]", handler.received.toString());
    }

    /** A callback the provider cannot send rolls the message back, so the broker delivers it again. */
    @Test
    public void failedCallbackSendIsDeliveredAgain() throws Exception {
        ServiceMetadata consumer = reliableConsumer("reliable-no-callback", false, "record", new CallbackHandler());

        TestServices.consume(consumer).record("redelivered");

        List<String> recorded = new ArrayList<String>();
        TestServices.RECORDED.drainTo(recorded);
        assertEquals("[redelivered, redelivered, redelivered]", recorded.toString());
    }
}
