/*
 * Routes incoming messages to registered workers by looking them up first by topic and then by
 * message type. Plain messages go to MessageWorker instances held in one two-level map, and check
 * messages go to CheckMessageWorker instances held in a separate one. The add methods fill both
 * maps, using the topic and type that each worker's converter reports. A missing plain handler
 * marks the message rollback-only with a reason, while a missing check handler throws. Both levels
 * of both maps are ConcurrentHashMap instances.
 */
package com.taobao.hsfunit.notify.extend;

import com.alibaba.common.lang.StringUtil;
import com.taobao.hsfunit.notify.client.CheckMessageListener;
import com.taobao.hsfunit.notify.client.MessageListener;
import com.taobao.hsfunit.notify.client.MessageStatus;
import com.taobao.hsfunit.notify.client.message.Message;
import com.taobao.notify.utils.LoggerPrefix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 消息接收者,同时实现了MessageListener和CheckMessageListener的消息监听接口，增加了为消息增加处理器和对消息进行监听的处理
 *
 */
public class MessageReceiver implements MessageListener, CheckMessageListener {
	private Logger logger = Logger.getLogger(MessageReceiver.class);

	private static final String LogPrefix = LoggerPrefix
			.makeLogPrefix(MessageReceiver.class);
	/**
	 * 消息处理器
	 */
	private ConcurrentHashMap<String, Map<String, MessageWorker<?>>> messageHandler = new ConcurrentHashMap<String, Map<String, MessageWorker<?>>>(
			10);

	/**
	 * 检查消息处理器
	 */
	private ConcurrentHashMap<String, Map<String, CheckMessageWorker<?>>> checkHandler = new ConcurrentHashMap<String, Map<String, CheckMessageWorker<?>>>(
			10);

	/**
	 * 增加消息处理器
	 * 
	 * @param handle
	 *            消息处理器
	 */
	public void addMessageHandler(MessageWorker<?> handle) {
		// Rejects a null worker, or one whose topic or type StringUtil.isEmpty reports as empty; a
		// worker without a converter reports null for both.
		if (null == handle || StringUtil.isEmpty(handle.getMessageType())
				|| StringUtil.isEmpty(handle.getMessageTopic())) {
			throw new IllegalArgumentException(
					"handle and handle.getMessageType() and handle.getMessageTopic() should not be null");
		}
		Map<String, MessageWorker<?>> handlerSubMap = messageHandler.get(handle
				.getMessageTopic());
		// If two threads register the first worker of a topic at once, putIfAbsent lets only one
		// new inner map win. The other thread adopts the winning map, so neither registration is
		// lost.
		if (null == handlerSubMap) {
			handlerSubMap = new ConcurrentHashMap<String, MessageWorker<?>>();
			Map<String, MessageWorker<?>> oldHandlerSubMap = messageHandler
					.putIfAbsent(handle.getMessageTopic(), handlerSubMap);
			if (null != oldHandlerSubMap) {
				handlerSubMap = oldHandlerSubMap;
			}
		}
		// A later worker with the same topic and type replaces the earlier one; registering two
		// workers for topic T and type A leaves only the second.
		handlerSubMap.put(handle.getMessageType(), handle);
	}

	/**
	 * 增加检查消息处理器
	 * 
	 * @param handle
	 *            检查消息处理器
	 */
	public void addCheckHandler(CheckMessageWorker<?> handle) {
		// Mirrors addMessageHandler for check workers, with the same validation, the same
		// putIfAbsent race handling and the same replacement on duplicates.
		if (null == handle || StringUtil.isEmpty(handle.getMessageType())
				|| StringUtil.isEmpty(handle.getMessageTopic())) {
			throw new IllegalArgumentException(
					"handle and handle.getMessageType() and handle.getMessageTopic() should not be null");
		}
		Map<String, CheckMessageWorker<?>> handlerSubMap = checkHandler
				.get(handle.getMessageTopic());
		if (null == handlerSubMap) {
			handlerSubMap = new ConcurrentHashMap<String, CheckMessageWorker<?>>();
			Map<String, CheckMessageWorker<?>> oldHandlerSubMap = checkHandler
					.putIfAbsent(handle.getMessageTopic(), handlerSubMap);
			if (null != oldHandlerSubMap) {
				handlerSubMap = oldHandlerSubMap;
			}
		}
		handlerSubMap.put(handle.getMessageType(), handle);
	}

	/**
	 * @see com.taobao.hsfunit.notify.client.MessageListener#receiveMessage(com.taobao.hsfunit.notify.client.message.Message,
	 *      com.taobao.hsfunit.notify.client.MessageStatus)
	 */

	public void receiveMessage(Message message, MessageStatus msgStatus) {
		Map<String, MessageWorker<?>> handlerSubMap = messageHandler.get(message
				.getTopic());
		// An unknown topic does not throw: the message is marked rollback-only with a reason, and
		// the method returns.
		if (null == handlerSubMap) {
			// 没有找到相对应的消息处理
			msgStatus.setRollbackOnly();
			msgStatus.setReason("没有设置消息处理器");
			logger.warn(LogPrefix
					+ "no corresponding MessageHandler for message topic: "
					+ message.getTopic() + ",type:" + message.getMessageType());
			return;
		}
		// The type is looked up only inside the topic's own map, so a type registered under
		// another topic does not match.
		MessageWorker<?> handler = handlerSubMap.get(message.getMessageType());
		if (handler != null) {
			// 交给MessageHandler处理
			handler.execute(message, msgStatus);
		} else {
			// 没有找到相对应的消息处理
			msgStatus.setRollbackOnly();
			msgStatus.setReason("没有设置消息处理器");
			logger.warn(LogPrefix
					+ "no corresponding MessageHandler for message topic: "
					+ message.getTopic() + ",type:" + message.getMessageType());
		}
	}

	/**
	 * @see com.taobao.hsfunit.notify.client.CheckMessageListener#receiveCheckMessage(com.taobao.hsfunit.notify.client.message.Message,
	 *      com.taobao.hsfunit.notify.client.MessageStatus)
	 */

	public void receiveCheckMessage(Message message, MessageStatus msgStatus) {

		Map<String, CheckMessageWorker<?>> handlerSubMap = checkHandler
				.get(message.getTopic());
		// For check messages, an unknown topic or type throws a RuntimeException instead of
		// setting the status, so the caller decides the outcome.
		if (null == handlerSubMap) {
			// 没有找到相对应的消息处理
			logger.warn(LogPrefix
					+ "no corresponding CheckMessageHandler for message topic: "
					+ message.getTopic() + ",type:" + message.getMessageType());
			throw new RuntimeException("没有设置消息的Checker处理器");
		}
		CheckMessageWorker<?> handler = handlerSubMap.get(message
				.getMessageType());

		if (handler != null) {
			handler.execute(message, msgStatus);
		} else {
			logger.warn(LogPrefix
					+ "no corresponding CheckMessageHandler for message topic: "
					+ message.getTopic() + ",type:" + message.getMessageType());
			throw new RuntimeException("没有设置消息的Checker处理器");
		}
	}
}
