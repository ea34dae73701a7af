// Stand-in for an outside message-broker client library: thread pool settings, stored only.
package com.taobao.notify.common.config;

/**
 * Thread pool settings of a notify manager; the in-JVM broker delivers in the sending thread, so
 * they are only stored.
 */
public class ThreadPoolConfig {

    private int corePoolSize;
    private int maxPoolSize;
    private long keepAliveTime;
    private int maxQueueSize;

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public void setKeepAliveTime(long keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }

    public void setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }
}
