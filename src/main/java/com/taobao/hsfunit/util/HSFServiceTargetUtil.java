package com.taobao.hsfunit.util;

import com.alibaba.common.lang.SystemUtil;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;

import java.util.Properties;

/**
 * Builds and reads provider addresses of the form host:port?_TIMEOUT=ms&_SERIALIZETYPE=name.
 */
public class HSFServiceTargetUtil {
    private static final String DEFAULT_TIMEOUT = "3000";

    /**
     * The address a provider publishes: this host, the server port, its client timeout and
     * serialize type.
     */
    public static String getTarget(int port, ServiceMetadata metadata) {
        Properties props = metadata.getServiceProperties();
        return SystemUtil.getHostInfo().getAddress() + ":" + port + "?_TIMEOUT="
                + props.getProperty(HSFConstants.CLIENTTIMEOUT_KEY, DEFAULT_TIMEOUT) + "&_SERIALIZETYPE="
                + props.getProperty(HSFConstants.SERIALZETYPE_KEY, HSFConstants.HESSIAN_SERIALIZE);
    }

    /**
     * The host:port part, before any "?".
     */
    public static String formatTargetURL(String target) {
        int idx = target.indexOf('?');
        return idx < 0 ? target : target.substring(0, idx);
    }

    /**
     * The key=value pairs after "?"; empty for null or an address without them.
     */
    public static Properties getTargetProperties(String target) {
        Properties props = new Properties();
        int idx = null == target ? -1 : target.indexOf('?');
        if (idx >= 0) {
            for (String pair : target.substring(idx + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    props.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return props;
    }
}
