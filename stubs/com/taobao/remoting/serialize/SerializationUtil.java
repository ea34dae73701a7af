// Stand-in for an outside library: the TCP transport's registry of serializations by class name.
package com.taobao.remoting.serialize;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe registry of custom serializations keyed by class name, plus the default serialization.
 */
public class SerializationUtil {

    private static final ConcurrentHashMap<String, CustomSerialization<?>> CUSTOM =
            new ConcurrentHashMap<String, CustomSerialization<?>>();

    private static final DefaultSerialization DEFAULT = new DefaultSerialization();

    public static void registerCustom(String className, CustomSerialization<?> serialization) {
        CUSTOM.put(className, serialization);
    }

    /** The serialization registered for className, or null. */
    @SuppressWarnings("unchecked")
    public static <T> CustomSerialization<T> getCustom(String className) {
        return (CustomSerialization<T>) CUSTOM.get(className);
    }

    public static CustomSerialization<Object> getDefaultSerialization() {
        return DEFAULT;
    }
}
