/*
 * Implements TestService for the tests and holds the helper steps for publishing and consuming it.
 * metadata starts the shared container and describes TestService at a given version. publish
 * attaches a fresh implementation as the target before publishing. consume asks the same process
 * service for a proxy. RECORDED is static, so every instance and test shares it.
 */
package com.taobao.hsfunit;

import com.taobao.hsfunit.app.spring.util.HSFContainer;
import com.taobao.hsfunit.app.spring.util.HSFServiceHolderComponent;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The provider behind TestService, and the steps a user takes to publish and consume it. Each test
 * uses its own version, so its service has its own addresses and rules.
 */
public class TestServices implements TestService {
    /**
     * Being a blocking queue, it lets a test wait with take or a timed poll for a record call made
     * on another thread.
     */
    public static final BlockingQueue<String> RECORDED = new LinkedBlockingQueue<String>();

    public static ServiceMetadata metadata(String version) {
        // Called for every metadata object, so the container is started again each time.
        HSFContainer.getInstance().start();
        ServiceMetadata metadata = new ServiceMetadata();
        metadata.setInterfaceName(TestService.class.getName());
        metadata.setVersion(version);
        return metadata;
    }

    public static ServiceMetadata publish(ServiceMetadata provider) throws Exception {
        provider.setTarget(new TestServices());
        HSFServiceHolderComponent.getProcessService().publish(provider);
        return provider;
    }

    public static TestService consume(ServiceMetadata consumer) throws Exception {
        return (TestService) HSFServiceHolderComponent.getProcessService().consume(consumer);
    }

    public String echo(String text) {
        return text;
    }

    public String echo(String text, int times) {
        StringBuilder sb = new StringBuilder();
        // times of zero or less gives "", and echo("ab", 3) gives "ababab".
        for (int i = 0; i < times; i++) {
            sb.append(text);
        }
        return sb.toString();
    }

    public int add(int a, int b) {
        return a + b;
    }

    public String fail(String message) {
        // On the provider this exception comes back as the app response, not as an error message.
        throw new IllegalStateException(message);
    }

    public String slow(long millis) throws InterruptedException {
        // A sleep longer than the client's timeout, 3000 ms by default, makes a synchronous call
        // time out.
        Thread.sleep(millis);
        return "done";
    }

    public int record(String text) {
        RECORDED.add(text);
        return 1;
    }
}
