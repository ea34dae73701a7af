/* Stand-in for an outside system-information library: gives the local host's address. */
package com.alibaba.common.lang;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * System information.
 */
public class SystemUtil {

    /**
     * The local host as InetAddress.getLocalHost() gives it.
     */
    public static HostInfo getHostInfo() {
        return new HostInfo();
    }

    /**
     * Address of the local host.
     */
    public static class HostInfo {
        private final String address;

        HostInfo() {
            String addr;
            try {
                addr = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                addr = "127.0.0.1";
            }
            this.address = addr;
        }

        public String getAddress() {
            return address;
        }
    }
}
