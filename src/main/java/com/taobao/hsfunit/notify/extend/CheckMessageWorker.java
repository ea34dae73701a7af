/*
 * Turns an incoming message into a business object through a TypedMessageConverter and hands it,
 * with a fresh ProcessStatus, to a CheckMessageProcessor. If that status reports failure, the
 * message status is marked rollback-only. Both collaborators are injected through setters and must
 * be set before execute is called. The converter also supplies the topic and type under which
 * MessageReceiver files this worker.
 */
package com.taobao.hsfunit.notify.extend;

import com.taobao.hsfunit.notify.client.MessageStatus;
import com.taobao.hsfunit.notify.client.message.Message;
import com.taobao.notify.utils.LoggerPrefix;

import org.apache.log4j.Logger;

/**
 * 可回滚的消息消费者工作类 调用Converter 和Processor 进行消息消费处理
 */
public class CheckMessageWorker<T> {

	private Logger logger = Logger.getLogger(getClass());

	private static final String LogPrefix = LoggerPrefix
			.makeLogPrefix(CheckMessageWorker.class);

	/**
	 * 消息转换器
	 */
	private TypedMessageConverter<T> converter;

	/**
	 * 消息处理器
	 */
	private CheckMessageProcessor<T> checker;

	/**
	 * @param converter
	 *            the converter to set
	 */
	public void setMessageConverter(TypedMessageConverter<T> converter) {
		this.converter = converter;
	}

	/**
	 * @param checker
	 *            the checker to set
	 */
	public void setCheckMessageProcessor(CheckMessageProcessor<T> checker) {
		this.checker = checker;
	}

	/**
	 * 执行消息消费逻辑
	 */
	public void execute(Message message, MessageStatus messageStatus) {
		// Fails fast with a RuntimeException when either collaborator is missing, so a
		// misconfigured worker never touches the message status.
		if (null == converter || null == checker) {
			StringBuilder sb = new StringBuilder();
			sb.append("Check消息处理器设置不正确").append(",没有设置Converter或者是Checker")
					.append(":").append(getClass().getName());
			logger.warn(LogPrefix + sb.toString());
			throw new RuntimeException(sb.toString());
		}

		T checkInstance = null;
		try {
			// 转换消息
			checkInstance = converter.fromMessage(message);
		} catch (RuntimeException e) {
			logger.error(LogPrefix + "message converter exception: ", e);
			// The converter's exception is logged and rethrown unchanged, so the caller sees the
			// original exception type.
			throw e;
		}
		// 进行消息状态的检查
		ProcessStatus status = new ProcessStatus();
		// Exceptions from the processor are not caught here and reach the caller as thrown.
		checker.process(checkInstance, status);
		// Only the failure flag is carried over; unlike MessageWorker, no reason is set on the
		// message status.
		if (!status.isSuccess()) {
			// 执行失败则标记需要回滚消息
			messageStatus.setRollbackOnly();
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
