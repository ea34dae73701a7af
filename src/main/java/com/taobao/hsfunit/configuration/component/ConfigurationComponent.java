/*
 * Reads the server port, pool bounds, run mode and local-call switch once, when the class is
 * initialized, from the classpath resource hsfconfig.properties into static fields. Every
 * instance's getters and setters use those same statics. A setter called through one instance is
 * therefore seen by all others and by any later read in the process. The two profiler values are
 * never read from the file and change only through their setters.
 */
package com.taobao.hsfunit.configuration.component;

import com.taobao.hsfunit.configuration.service.ConfigurationService;
import com.taobao.hsfunit.log.LoggerInit;
import com.taobao.hsfunit.util.HSFConstants;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;

public class ConfigurationComponent implements ConfigurationService {

    private static final Log LOGGER = LoggerInit.LOGGER;

    private static final String HSFCONFIG_PROPERTIES_FILE = "hsfconfig.properties";
    private static final String HSF_SERVER_MIN_POOLSIZE_KEY = "hsf.server.min.poolsize";
    private static final String HSF_SERVER_MAX_POOLSIZE_KEY = "hsf.server.max.poolsize";
    private static final String HSF_SERVER_PORT_KEY = "hsf.server.port";
    private static final String HSF_RUN_MODE_KEY = "hsf.run.mode";
    private static final String HSF_CLIENT_LOCALCALL = "hsf.client.localcall";

    /**
     * These defaults are what a setting keeps when its key is absent or cannot be parsed.
     */
    private static int hsfServerPort = 12200;

    private static int hsfServerMaxPoolSize = 400;

    private static int hsfServerMinPoolSize = 1;

    private static int consumerProfiler = HSFConstants.CONSUMER_PROFILER;

    private static int providerProfiler = 500;

    private static int runmode = TEST;

    private static boolean localCallEnable = true;

    static {
        Properties props = new Properties();
        // If loading fails for any reason, the catch writes every default back into props as a
        // string. The parsing below then runs unchanged and simply reads them back, and put also
        // overwrites any keys a load that failed partway had already added.
        try {
            // When the resource is missing, getResourceAsStream returns null and Properties.load
            // throws NullPointerException, which lands in the catch.
            try (InputStream in = ConfigurationComponent.class.getClassLoader().getResourceAsStream(HSFCONFIG_PROPERTIES_FILE)) {
                props.load(in);
            }
        } catch (Exception e) {
            // 不处理的话，需要写默认值
            props.put(HSF_RUN_MODE_KEY, String.valueOf(runmode));
            props.put(HSF_SERVER_MAX_POOLSIZE_KEY, String.valueOf(hsfServerMaxPoolSize));
            props.put(HSF_SERVER_MIN_POOLSIZE_KEY, String.valueOf(hsfServerMinPoolSize));
            props.put(HSF_SERVER_PORT_KEY, String.valueOf(hsfServerPort));
            props.put(HSF_CLIENT_LOCALCALL, localCallEnable + "");
        }

        // 去掉前后空白，避免用户失误
        String value = null;
        // Each key has its own try: a missing key (trim on null) or a non-number keeps that
        // setting's default and is logged, and the keys after it are still read.
        try {
            value = props.getProperty(HSF_SERVER_PORT_KEY).trim();
            // Example: " 12300 " trims to 12300, while "12300x" throws NumberFormatException and
            // the port stays 12200.
            hsfServerPort = Integer.parseInt(value);
        } catch (Exception e) {
            LOGGER.warn("配置项[" + HSF_SERVER_PORT_KEY + "]缺失或无效，使用默认值" + hsfServerPort, e);
        }
        try {
            value = props.getProperty(HSF_SERVER_MIN_POOLSIZE_KEY).trim();
            hsfServerMinPoolSize = Integer.parseInt(value);
        } catch (Exception e) {
            LOGGER.warn("配置项[" + HSF_SERVER_MIN_POOLSIZE_KEY + "]缺失或无效，使用默认值" + hsfServerMinPoolSize, e);
        }
        try {
            value = props.getProperty(HSF_SERVER_MAX_POOLSIZE_KEY).trim();
            hsfServerMaxPoolSize = Integer.parseInt(value);
        } catch (Exception e) {
            LOGGER.warn("配置项[" + HSF_SERVER_MAX_POOLSIZE_KEY + "]缺失或无效，使用默认值" + hsfServerMaxPoolSize, e);
        }
        try {
            value = props.getProperty(HSF_RUN_MODE_KEY);
            // An absent run mode keeps its default without a warning.
            if (null != value) {
                runmode = Integer.parseInt(value.trim());
            }
        } catch (Exception e) {
            LOGGER.warn("配置项[" + HSF_RUN_MODE_KEY + "]无效，使用默认值" + runmode, e);
        }
        try {
            value = props.getProperty(HSF_CLIENT_LOCALCALL).trim();
            // parseBoolean returns true only for "true" in any letter case, so "yes" or "1"
            // silently give false. Only an absent key keeps the default of true.
            localCallEnable = Boolean.parseBoolean(value);
        } catch (Exception e) {
            LOGGER.warn("配置项[" + HSF_CLIENT_LOCALCALL + "]缺失，使用默认值" + localCallEnable, e);
        }
    }

    /**
     * All state is static and already set by the initializer, so the constructor has nothing to
     * fill in.
     */
    public ConfigurationComponent() {
        // do nothing now.
    }

    @Override
    public int getRunmode() {
        return runmode;
    }

    @Override
    public void setRunmode(int mode) {
        // This writes the shared static, so the new mode applies to every instance; no range check
        // is made on mode.
        runmode = mode;
    }

    @Override
    public int getHSFServerPort() {
        return hsfServerPort;
    }

    @Override
    public int getHSFServerMaxPoolSize() {
        return hsfServerMaxPoolSize;
    }

    @Override
    public void setHSFServerMaxPoolSize(int maxPoolSize) {
        hsfServerMaxPoolSize = maxPoolSize;
    }

    @Override
    public int getHSFServerMinPoolSize() {
        return hsfServerMinPoolSize;
    }

    @Override
    public void setHSFServerMinPoolSize(int minPoolSize) {
        // The value is stored as given, and neither pool-size setter compares the minimum with the
        // maximum.
        hsfServerMinPoolSize = minPoolSize;
    }

    @Override
    public int getConsumerProfiler() {
        return consumerProfiler;
    }

    @Override
    public void setConsumerProfiler(int consumerProfiler) {
        ConfigurationComponent.consumerProfiler = consumerProfiler;
    }

    @Override
    public int getProviderProfiler() {
        return providerProfiler;
    }

    @Override
    public void setProviderProfiler(int providerProfiler) {
        ConfigurationComponent.providerProfiler = providerProfiler;
    }

    @Override
    public boolean isLocalCallEnable() {
        return localCallEnable;
    }

    @Override
    public void setLocalCallEnable(boolean localCallEnable) {
        // This writes the shared static, so it overrides the value read from the file for every
        // instance.
        ConfigurationComponent.localCallEnable = localCallEnable;
    }



}
