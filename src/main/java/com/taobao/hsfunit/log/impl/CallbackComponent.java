/*
 * Implements CallbackService by reflection: init finds a public no-argument method named callback
 * on the stored container and invokes it.
 */
package com.taobao.hsfunit.log.impl;

import com.taobao.hsfunit.log.CallbackService;

import java.lang.reflect.Method;

public class CallbackComponent implements CallbackService {

    private Object container = null;

    public void setHSFContainer(Object hsfContainer) {
        this.container = hsfContainer;
    }

    public void init() throws Exception {
        // setHSFContainer must run first; a null container gives NullPointerException and a
        // missing method gives NoSuchMethodException.
        Method method = container.getClass().getMethod("callback");
        method.invoke(container);
    }

}
