package com.taobao.hsfunit.notify.extend;

import com.taobao.hsfunit.notify.client.message.Message;

/**
 * 消息转换器接口
 * 方便扩展的消息转换器，可实现了由业务对象到消息对象，或者从消息对象到业务对象的转化处理
 */
public interface MessageConverter<T> {

    /**
     * 从一个消息对象转化到业务对象,如果转换出错,抛出RuntimeException
     *
     * @param message 要转换的消息
     * @return 转换出来的业务对象
     **/
     T fromMessage(Message message);

    /**
     * 将一个业务对象转化到消息对象
     *
     * @param objectToConv 要转换的数据对象
     * @return 转换后的消息
     */
    Message toMessage(T objectToConv);
}
