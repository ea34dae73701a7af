/*
 * Stores, reads and removes values addressed by a module name together with a key.
 */
package com.taobao.hsfunit.datastore.service;

public interface DataStoreService {
    public void put(String module, String key, Object value);

    public <T> T get(String module, String key);

    public void remove(String module, String key);
}
