/*
 * Runs each call mode of the RPC template against one provider that the class publishes once:
 * sync, generic by method and type names, future, callback and oneway. It also covers business
 * exceptions, client timeouts with monitor reporting, request and result transforms, and the
 * binding of protocol services. Each test builds its own consumer metadata for the same version
 * and marks methods as asynchronous through AsyncallMethod entries before consume. Most tests use
 * the shared template from RPCProtocolTemplateServiceHolder, so anything a test binds to it, such
 * as a monitor, is unbound again.
 */
package com.taobao.hsfunit.rpc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.hsfunit.ServiceInvokeTransform;
import com.taobao.hsfunit.TestService;
import com.taobao.hsfunit.TestServices;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.exception.HSFTimeOutException;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.monitor.service.MonitorService;
import com.taobao.hsfunit.rpc.service.holder.RPCProtocolTemplateServiceHolder;
import com.taobao.hsfunit.rpc.tbremoting.TBRemotingRPCProtocolComponent;
import com.taobao.hsfunit.tbremoting.invoke.HSFResponseCallback;
import com.taobao.hsfunit.tbremoting.invoke.HSFResponseFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every call mode against one published provider.
 */
public class RPCProtocolTemplateComponentTest {

    /**
     * Runs once before all tests; the consumers that the tests build use the "modes" version of
     * this provider.
     */
    @BeforeClass
    public static void publish() throws Exception {
        TestServices.publish(TestServices.metadata("modes"));
    }

    /**
     * The type is one of the mode names used here ("FUTURE", "CALLBACK", "ONEWAY"), and the
     * callback instance is given only for CALLBACK.
     */
    private static ServiceMetadata.AsyncallMethod asyncall(String name, String type, Object callback) {
        ServiceMetadata.AsyncallMethod method = new ServiceMetadata.AsyncallMethod();
        method.setName(name);
        method.setType(type);
        method.setCallbackInstance(callback);
        return method;
    }

    @Test
    public void genericCallByMethodNameAndTypeNames() throws Exception {
        ServiceMetadata consumer = TestServices.metadata("modes");
        TestServices.consume(consumer);

        // No typed proxy is used. The method is named by string and its parameter types by name,
        // so "int", "int" with 2 and 3 selects add and yields 5.
        assertEquals(5, RPCProtocolTemplateServiceHolder.getService().invokeWithMethodInfos("HSF", consumer, "add",
                new String[] {"int", "int"}, new Object[] {2, 3}));
    }

    @Test
    public void businessExceptionReachesTheCallerWithItsTypeAndMessage() throws Exception {
        try {
            // The provider's IllegalStateException is thrown at the caller as the same type with
            // the same message, not wrapped in HSFException.
            TestServices.consume(TestServices.metadata("modes")).fail("bad input");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("bad input", e.getMessage());
        }
    }

    @Test
    public void futureCallGivesDefaultAtOnceAndResultLater() throws Exception {
        ServiceMetadata consumer = TestServices.metadata("modes");
        consumer.addAsyncallMethod(asyncall("add", "FUTURE", null));

        // The future call returns the int default 0 at once. The real sum 9 is read afterwards
        // through HSFResponseFuture with a wait bound of 3000.
        assertEquals(0, TestServices.consume(consumer).add(4, 5));
        assertEquals(9, HSFResponseFuture.getResponse(3000));
    }

    @Test
    public void callbackCallHandsResultOrExceptionToTheCallback() throws Exception {
        // The answers can arrive after the call has returned, so they pass through a blocking
        // queue and each poll waits up to 3 seconds.
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
        HSFResponseCallback callback = new HSFResponseCallback() {
            public void onAppResponse(Object appResponse) {
                answers.add(appResponse);
            }

            public void onAppException(Throwable exception) {
                answers.add(exception);
            }

            public void onHSFException(HSFException exception) {
                answers.add(exception);
            }
        };
        ServiceMetadata consumer = TestServices.metadata("modes");
        consumer.addAsyncallMethod(asyncall("echo", "CALLBACK", callback));
        consumer.addAsyncallMethod(asyncall("fail", "CALLBACK", callback));
        TestService service = TestServices.consume(consumer);

        // A callback call returns null for echo's String result; the value comes later through
        // onAppResponse.
        assertNull(service.echo("called back"));
        assertEquals("called back", answers.poll(3, TimeUnit.SECONDS));
        // fail throws nothing here; its IllegalStateException goes to onAppException with its
        // message kept.
        service.fail("refused");
        Object exception = answers.poll(3, TimeUnit.SECONDS);
        assertTrue(exception instanceof IllegalStateException);
        assertEquals("refused", ((Throwable) exception).getMessage());
    }

    @Test
    public void onewayCallRunsTheProviderAndGivesDefault() throws Exception {
        ServiceMetadata consumer = TestServices.metadata("modes");
        consumer.addAsyncallMethod(asyncall("record", "ONEWAY", null));

        // The oneway call returns the default 0. The argument showing up in TestServices.RECORDED
        // proves that the provider ran.
        assertEquals(0, TestServices.consume(consumer).record("one way"));
        assertEquals("one way", TestServices.RECORDED.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void timeoutAndMonitorCallClasses() throws Exception {
        final List<String> types = new ArrayList<String>();
        MonitorService monitor = new MonitorService() {
            // Only this six-argument add records anything; the test expects one type per call, in
            // the order the calls are made.
            public void add(String type, String name, String group, String version, long runtime, long cpuTime) {
                types.add(type);
            }

            public void add(String type, String name, String group, long runtime, long cpuTime) {
            }

            public void add(String serviceName, String group) {
            }
        };
        RPCProtocolTemplateComponent template = (RPCProtocolTemplateComponent) RPCProtocolTemplateServiceHolder
                .getService();
        ServiceMetadata consumer = TestServices.metadata("modes");
        ServiceMetadata.MethodSpecial special = new ServiceMetadata.MethodSpecial();
        special.setMethodName("slow");
        // The 300 client timeout applies to slow only, so slow(1500) is expected to time out while
        // echo and fail keep their usual timeout.
        special.setClientTimeout(300);
        consumer.addMethodSpecial(special);
        TestService service = TestServices.consume(consumer);
        // The monitor is set after consume and removed in finally, because this template is the
        // one shared with the other tests.
        template.setMonitorService(monitor);
        try {
            service.echo("fine");
            try {
                service.fail("biz");
            } catch (IllegalStateException expected) {
            }
            try {
                service.slow(1500);
                fail();
            } catch (HSFException e) {
                // The timeout reaches the caller as an HSFException whose cause is
                // HSFTimeOutException.
                assertTrue(e.getCause() instanceof HSFTimeOutException);
            }
        } finally {
            template.unsetMonitorService(monitor);
        }
        // There is one entry per call: the plain success of echo, the business exception of fail
        // and the timeout of slow.
        assertEquals("[HSF-Consumer, HSF-Consumer-BizException, HSF-Consumer-Timeout]", types.toString());
    }

    @Test
    public void registeredTransformRewritesRequestAndResult() throws Exception {
        // The transform applies to TestService at version "transformed" and is registered before
        // that provider is published and consumed.
        new ServiceInvokeTransform() {
            public String serviceInterfaceName() {
                return TestService.class.getName();
            }

            public String serviceVersion() {
                return "transformed";
            }

            public Object[] transformRequest(String method, Object[] args, String[] types) {
                // Every call gets the original first argument plus a second argument 2, typed
                // String and int, whatever the original types were.
                return new Object[] {args[0], 2};
            }

            public String[] transformRequestTypes(String method, Object[] args, String[] types) {
                return new String[] {"java.lang.String", "int"};
            }

            public Object transformResponse(String method, Object[] args, String[] types, Object result) {
                // The provider's result "abab" comes back wrapped as "[abab]".
                return "[" + result + "]";
            }
        }.register();
        TestServices.publish(TestServices.metadata("transformed"));

        assertEquals("[abab]", TestServices.consume(TestServices.metadata("transformed")).echo("ab"));
    }

    /** A late unbind of a replaced protocol service keeps the newer one. */
    @Test
    public void lateUnbindOfReplacedProtocolKeepsTheNewOne() {
        RPCProtocolTemplateComponent template = new RPCProtocolTemplateComponent();
        TBRemotingRPCProtocolComponent old = new TBRemotingRPCProtocolComponent();
        // Binding a second protocol service replaces the first. Unbinding the replaced one
        // afterwards must leave the second one bound.
        template.setRPCProtocolService(old);
        template.setRPCProtocolService(new TBRemotingRPCProtocolComponent());
        template.unsetRPCProtocolService(old);

        // The template still accepts an HSF target, which shows that the newer service remains.
        assertTrue(template.validTarget("HSF", "127.0.0.1:12200"));
    }
}
