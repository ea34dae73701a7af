/* Stand-in for an outside address-registry client: the registration of a subscriber. */
package com.taobao.config.client;

/**
 * Names a subscriber and the data id and group it listens to.
 */
public class SubscriberRegistration {
    private final String dataId;
    private String group = ConfigRegistry.DEFAULT_GROUP;

    public SubscriberRegistration(String subscriberId, String dataId) {
        this.dataId = dataId;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    String getDataId() {
        return dataId;
    }

    String getGroup() {
        return group;
    }
}
