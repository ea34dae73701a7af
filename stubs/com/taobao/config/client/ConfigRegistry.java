/* Stand-in for an outside address-registry server: one registry per JVM, keyed by group and data id. */
package com.taobao.config.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds each publisher's datum per key and pushes the whole list to the key's observers, in the
 * publishing thread.
 */
class ConfigRegistry {
    static final String DEFAULT_GROUP = "DEFAULT_GROUP";

    private static final Map<String, Map<String, Object>> DATA = new HashMap<String, Map<String, Object>>();
    private static final Map<String, List<SubscriberDataObserver>> OBSERVERS =
            new HashMap<String, List<SubscriberDataObserver>>();

    static void publish(String group, String dataId, String publisherId, Object datum) {
        String key = group + "/" + dataId;
        List<SubscriberDataObserver> observers = new ArrayList<SubscriberDataObserver>();
        synchronized (ConfigRegistry.class) {
            if (!DATA.containsKey(key)) {
                DATA.put(key, new LinkedHashMap<String, Object>());
            }
            DATA.get(key).put(publisherId, datum);
            if (OBSERVERS.containsKey(key)) {
                observers.addAll(OBSERVERS.get(key));
            }
        }
        for (SubscriberDataObserver observer : observers) {
            observer.handleData(dataId, datas(key));
        }
    }

    static void observe(String group, String dataId, SubscriberDataObserver observer) {
        String key = group + "/" + dataId;
        synchronized (ConfigRegistry.class) {
            if (!OBSERVERS.containsKey(key)) {
                OBSERVERS.put(key, new ArrayList<SubscriberDataObserver>());
            }
            OBSERVERS.get(key).add(observer);
        }
        observer.handleData(dataId, datas(key));
    }

    /**
     * A copy of the current list of a key, empty when nothing is there.
     */
    private static synchronized List<Object> datas(String key) {
        Map<String, Object> byPublisher = DATA.get(key);
        return byPublisher == null ? new ArrayList<Object>() : new ArrayList<Object>(byPublisher.values());
    }
}
