/*
 * Checks that a service published at version "container" answers through a consumer proxy built
 * from separate metadata. It also checks that calling a never-published version fails with
 * HSFException.
 */
package com.taobao.hsfunit.app.spring.util;

import static org.junit.Assert.assertEquals;

import com.taobao.hsfunit.TestService;
import com.taobao.hsfunit.TestServices;
import com.taobao.hsfunit.exception.HSFException;

import org.junit.Test;

public class HSFContainerTest {

    @Test
    public void publishedServiceAnswersThroughTheConsumersProxy() throws Exception {
        TestServices.publish(TestServices.metadata("container"));
        TestService service = TestServices.consume(TestServices.metadata("container"));

        assertEquals("first", service.echo("first"));
        assertEquals("second", service.echo("second"));
    }

    @Test(expected = HSFException.class)
    public void serviceThatNobodyPublishesGivesHSFException() throws Exception {
        // The exception is expected from the call, not from consume.
        TestServices.consume(TestServices.metadata("nobody")).echo("lost");
    }
}
