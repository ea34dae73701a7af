// Stand-in for an outside message-broker client library: client settings bundle, stored only.
package com.taobao.notify.config;

import com.taobao.notify.common.config.MessageProperties;
import com.taobao.notify.common.config.ThreadPoolConfig;

/**
 * Pool and message settings handed to a notify manager; only stored.
 */
public class AllNotifyClientProperties {

    private ThreadPoolConfig checkMessageTPConfig;
    private ThreadPoolConfig messageTPConfig;
    private MessageProperties messageProperties;

    public void setCheckMessageTPConfig(ThreadPoolConfig checkMessageTPConfig) {
        this.checkMessageTPConfig = checkMessageTPConfig;
    }

    public void setMessageTPConfig(ThreadPoolConfig messageTPConfig) {
        this.messageTPConfig = messageTPConfig;
    }

    public void setMessageProperties(MessageProperties messageProperties) {
        this.messageProperties = messageProperties;
    }
}
