/*
 * Converts a message into a business object with a TypedMessageConverter and passes it, with a
 * fresh ProcessStatus, to a MessageProcessor. A failed status is copied back onto the message
 * status as rollback-only, together with the processor's reason. Converter and processor are
 * injected through setters and must both be set before execute. The converter also reports the
 * topic and type used to register this worker with MessageReceiver.
 */
package com.taobao.hsfunit.notify.extend;

import com.taobao.hsfunit.notify.client.MessageStatus;
import com.taobao.hsfunit.notify.client.message.Message;
import com.taobao.notify.utils.LoggerPrefix;

import org.apache.log4j.Logger;

/**
 * MessageWorker,能够调用消息转换器和消息处理器，从消息实例到业务对象，然后对业务对象进行处理
 */
public class MessageWorker<T> {

	private Logger logger = Logger.getLogger(getClass());

	private static final String LogPrefix = LoggerPrefix
			.makeLogPrefix(MessageWorker.class);

	/**
	 * 消息转换器
	 */
	private TypedMessageConverter<T> converter;

	/**
	 * 消息处理器
	 */
	private MessageProcessor<T> processor;

	/**
	 * @param converter
	 *            the converter to set
	 */
	public void setMessageConverter(TypedMessageConverter<T> converter) {
		this.converter = converter;
	}

	/**
	 * @param processor
	 *            the processor to set
	 */
	public void setMessageProcessor(MessageProcessor<T> processor) {
		this.processor = processor;
	}

	/**
	 * 消息处理逻辑,会要求依次操作
	 *
	 * @param message
	 */
	public void execute(Message message, MessageStatus messageStatus) {

		// Missing collaborators are logged and thrown before any conversion, so the message status
		// stays untouched.
		if (null == converter || null == processor) {
			logger.error(LogPrefix + "no corresponding converter or processor attach with "+ getClass().getName());
			throw new RuntimeException("MessageWorker的Converter或者Processor不全部有值。");
		}

		T instance = null;
		// 转换消息
		try {
			instance = converter.fromMessage(message);
		} catch (RuntimeException e) {
			// A conversion failure is rethrown as a new RuntimeException whose text is a prefix
			// followed by the original exception's message.
			logger.error(LogPrefix + "message converter exception: ", e);
			// 转化异常则直接抛出
			throw new RuntimeException("消息转换出错:" + e.getMessage());
		}

		ProcessStatus status = new ProcessStatus();

		// 处理消息
		try {
			// Processor exceptions are wrapped the same way. A failure the processor set on the
			// status before throwing is not applied, because the rollback check below is never
			// reached.
			processor.process(instance, status);
		} catch (RuntimeException e) {
			logger.warn(LogPrefix + "message process exception: ", e);
			// 处理出现异常则直接抛出
			throw new RuntimeException("消息处理发生异常:" + e.getMessage());
		}
		// 判定回滚消息
		if (!status.isSuccess()) {
			messageStatus.setRollbackOnly();
			messageStatus.setReason(status.getReason());
		}
	}

	public String getMessageType() {
		if (null != converter) {
			return converter.getMessageType();
		} else {
			logger.warn(LogPrefix + "no corresponding converter attach with "
					+ getClass().getName());
			return null;
		}
	}

	public String getMessageTopic() {
		if (null != converter) {
			return converter.getMessageTopic();
		} else {
			logger.warn(LogPrefix + "no corresponding converter attach with "
					+ getClass().getName());
		}
		return null;
	}
}
