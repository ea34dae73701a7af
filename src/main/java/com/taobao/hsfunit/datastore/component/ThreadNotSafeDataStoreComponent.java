/*
 * Two-level in-memory store keyed by module, then by key. put creates a module's inner map on
 * first use, while get returns null and remove does nothing for an unknown module; callers that
 * share it across threads must synchronize themselves.
 */
package com.taobao.hsfunit.datastore.component;

import com.taobao.hsfunit.datastore.service.DataStoreService;

import java.util.HashMap;
import java.util.Map;

/**
 * DataStoreService on plain maps, without synchronization.
 */
public class ThreadNotSafeDataStoreComponent implements DataStoreService {
    private Map<String, Map<String, Object>> store = new HashMap<String, Map<String, Object>>();

    public void put(String module, String key, Object value) {
        Map<String, Object> values = store.get(module);
        if (null == values) {
            values = new HashMap<String, Object>();
            store.put(module, values);
        }
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String module, String key) {
        Map<String, Object> values = store.get(module);
        // The unchecked cast is only checked where the caller assigns the result, so a wrong type
        // fails there with ClassCastException; a stored null reads the same as a missing key.
        return null == values ? null : (T) values.get(key);
    }

    public void remove(String module, String key) {
        Map<String, Object> values = store.get(module);
        if (null != values) {
            values.remove(key);
        }
    }
}
