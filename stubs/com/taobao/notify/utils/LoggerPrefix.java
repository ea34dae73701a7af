// Stand-in for an outside message-broker client library: builds short log prefixes.
package com.taobao.notify.utils;

/**
 * Makes log line prefixes.
 */
public final class LoggerPrefix {

    private LoggerPrefix() {
    }

    /**
     * Returns "[SimpleName] " for the given class.
     */
    public static String makeLogPrefix(Class<?> clazz) {
        return "[" + clazz.getSimpleName() + "] ";
    }
}
