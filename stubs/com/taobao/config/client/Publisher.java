/* Stand-in for an outside address-registry client: publishes one datum per publisher id. */
package com.taobao.config.client;

/**
 * Publishes the datum of one publisher id; a new publish replaces the earlier one.
 */
public class Publisher<T> {
    private final PublisherRegistration<T> registration;

    Publisher(PublisherRegistration<T> registration) {
        this.registration = registration;
    }

    public void publish(T data) {
        ConfigRegistry.publish(registration.getGroup(), registration.getDataId(), registration.getPublisherId(), data);
    }
}
