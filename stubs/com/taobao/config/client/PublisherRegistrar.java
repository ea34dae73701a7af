/* Stand-in for an outside address-registry client: registers publishers. */
package com.taobao.config.client;

/**
 * Gives a publisher for a registration.
 */
public class PublisherRegistrar {

    public static <T> Publisher<T> register(PublisherRegistration<T> registration) {
        return new Publisher<T>(registration);
    }
}
