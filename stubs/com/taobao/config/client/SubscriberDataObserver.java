/* Stand-in for an outside address-registry client: the observer of pushed data. */
package com.taobao.config.client;

import java.util.List;

/**
 * Receives the whole data list of a data id.
 */
public interface SubscriberDataObserver {

    void handleData(String dataId, List<Object> datas);
}
