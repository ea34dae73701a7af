/* Stand-in for an outside address-registry client: the registration of a publisher. */
package com.taobao.config.client;

/**
 * Names a publisher and the data id and group it publishes under.
 */
public class PublisherRegistration<T> {
    private final String publisherId;
    private final String dataId;
    private String group = ConfigRegistry.DEFAULT_GROUP;

    public PublisherRegistration(String publisherId, String dataId) {
        this.publisherId = publisherId;
        this.dataId = dataId;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    String getPublisherId() {
        return publisherId;
    }

    String getDataId() {
        return dataId;
    }

    String getGroup() {
        return group;
    }
}
