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

    @Test
    public void reliableCallGoesThroughTheBrokerAndResultReachesTheHandler() throws Exception {
        ServiceMetadata provider = TestServices.metadata("reliable");
        provider.setSupportAsyn(true);
        provider.setReliableCallback(true);
        TestServices.publish(provider);
        ServiceMetadata consumer = TestServices.metadata("reliable");
        ServiceMetadata.AsyncallMethod echo = new ServiceMetadata.AsyncallMethod();
        echo.setName("echo");
        echo.setType("reliable");
        consumer.addAsyncallMethod(echo);
        consumer.setReliableCallback(true);
        CallbackHandler handler = new CallbackHandler();
        consumer.setCallbackHandler(handler);

        consumer.getInvokeContext().set("context-1");
        assertNull(TestServices.consume(consumer).echo("kept"));

        assertEquals("[context-1, kept, null]", handler.received.toString());
    }
}
