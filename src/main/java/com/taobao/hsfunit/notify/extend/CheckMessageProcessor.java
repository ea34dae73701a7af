package com.taobao.hsfunit.notify.extend;

/**
 * 可检查状态的消息消费者
 */
public interface CheckMessageProcessor<T> {

    /**
     * 处理消息
     * status 一般用于记录处理过程中出现的异常，实现进行设置, 在异常类别需要处理的则设置为失败，方便回滚
     * @param checkInstance
     * @see ProcessStatus
     */
    public void process(T checkInstance, ProcessStatus status);
}
