/* Stand-in for an outside address-registry client: a subscription to one data id. */
package com.taobao.config.client;

/**
 * A subscription; the observer gets the whole data list of its key on every change.
 */
public class Subscriber {
    private final SubscriberRegistration registration;

    Subscriber(SubscriberRegistration registration) {
        this.registration = registration;
    }

    /**
     * Pushes the current list at once (empty when nothing is there), then every change.
     */
    public void setDataObserver(SubscriberDataObserver observer) {
        ConfigRegistry.observe(registration.getGroup(), registration.getDataId(), observer);
    }
}
