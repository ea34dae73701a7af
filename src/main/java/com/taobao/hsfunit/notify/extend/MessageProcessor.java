package com.taobao.hsfunit.notify.extend;

/**
 * 消息处理器接口 用于对业务对象进行处理
 */
public interface MessageProcessor<T> {

    /**
     * 处理消息
     *
     * @param instance
     * @see ProcessStatus
     */
    public void process(T instance, ProcessStatus status);
}
