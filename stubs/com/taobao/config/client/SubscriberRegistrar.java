/* Stand-in for an outside address-registry client: registers subscribers. */
package com.taobao.config.client;

/**
 * Gives a subscriber for a registration.
 */
public class SubscriberRegistrar {

    public static Subscriber register(SubscriberRegistration registration) {
        return new Subscriber(registration);
    }
}
