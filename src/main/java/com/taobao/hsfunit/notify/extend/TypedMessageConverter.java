/*
 * Base converter that subclasses complete by supplying a topic, a type and the object-to-message
 * step. toMessage stamps each message it builds with that topic and type, the same values the
 * workers report to MessageReceiver for routing.
 */
package com.taobao.hsfunit.notify.extend;

import com.taobao.hsfunit.notify.client.message.Message;

/**
 *
 * 具备类型抽象的Converter的抽象类,用于实现消息类型到消息对象的转化,由用户另行实现相关Message到各自业务对象的子类
 */
public abstract class TypedMessageConverter<T> implements MessageConverter<T> {

    /**
     * 消息对象设置类型和Topic信息,并调用业务对象到消息对象的转化接口
     *
     * @param objectToConv
     * @see com.taobao.hsfunit.notify.extend.MessageConverter#toMessage(java.lang.Object)
     */

    public Message toMessage(T objectToConv) {
        if (objectToConv == null) {
            throw new IllegalArgumentException("business object under converting should not be null");
        }
        Message msg = toTypedMessage(objectToConv);
        // A null result from toTypedMessage is returned as null without being stamped.
        if (null != msg) {
            msg.setMessageType(getMessageType());
            msg.setTopic(getMessageTopic());
        }
        return msg;

    }

    /**
     * 由子类实现，获取对应的业务对象的消息Topic,
     */
    public abstract String getMessageTopic();

    /**
     * 由子类实现，获取对应的业务对象的消息类型
     */
    public abstract String getMessageType();

    /**
     * 由子类实现,完成业务对象到消息实例的转化
     *
     * @param instance
     * @return
     */
    protected abstract Message toTypedMessage(T instance);

}
