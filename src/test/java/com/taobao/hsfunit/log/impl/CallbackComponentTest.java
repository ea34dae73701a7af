/*
 * Checks that the callback component, reached through CallbackServiceHolder, calls the container's
 * public no-argument callback method once per init. It also checks that a container without that
 * method makes init throw NoSuchMethodException.
 */
package com.taobao.hsfunit.log.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.taobao.hsfunit.log.CallbackServiceHolder;

import org.junit.Test;

public class CallbackComponentTest {

    /** A container that counts the calls of its callback method. */
    public static class Container {
        int calls;

        public void callback() {
            calls++;
        }
    }

    @Test
    public void initCallsTheContainersCallbackAndFailsWithoutOne() throws Exception {
        Container container = new Container();
        CallbackComponent component = new CallbackComponent();
        component.setHSFContainer(container);
        CallbackServiceHolder.setCallbackService(component);
        CallbackServiceHolder.getCallbackService().init();
        assertEquals(1, container.calls);

        // The holder still returns this same component, so the new container is the one the next
        // init calls.
        component.setHSFContainer(new Object());
        assertThrows(NoSuchMethodException.class, () -> CallbackServiceHolder.getCallbackService().init());
    }
}
