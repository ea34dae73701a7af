package com.taobao.hsfunit.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The log every HSF class writes to.
 */
public class LoggerInit {
    public static final Log LOGGER = LogFactory.getLog("HSF");
}
