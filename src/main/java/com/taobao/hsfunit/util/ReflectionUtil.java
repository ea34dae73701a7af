package com.taobao.hsfunit.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public class ReflectionUtil {

    /**
     * The value an asynchronous call returns at once: null, or the primitive zero or false of the
     * method's return type.
     */
    public static Object defaultReturn(Method method) {
        Class<?> type = method.getReturnType();
        if (!type.isPrimitive() || void.class == type) {
            return null;
        }
        // a one-element primitive array starts with that type's zero value
        return Array.get(Array.newInstance(type, 1), 0);
    }
}
