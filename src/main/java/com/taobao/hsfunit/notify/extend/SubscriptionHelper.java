/*
 * Collects subscriptions as a topic-to-type map of SubscriptMsgDetailInfo and hands the whole map
 * to NotifyManager.subscribeMessages when init runs. setNotifyManager must be called before init.
 */
package com.taobao.hsfunit.notify.extend;

import com.alibaba.common.lang.StringUtil;
import com.taobao.hsfunit.notify.client.NotifyManager;
import com.taobao.hsfunit.notify.client.SubscriptMsgDetailInfo;

import java.util.HashMap;
import java.util.Map;

public class SubscriptionHelper {

	private Map<String, Map<String, SubscriptMsgDetailInfo>> subInfos = new HashMap<String, Map<String, SubscriptMsgDetailInfo>>();

	private NotifyManager notifyManager;

	public void addSubscription(String messageTopic, String messageType,
			boolean persist) {
		// This shorter overload passes -1 as the water mark.
		this.addSubscription(messageTopic, messageType, persist, -1);
	}

	public void addSubscription(String messageTopic, String messageType,
			boolean persist, int waterMark) {
		if (StringUtil.isEmpty(messageTopic)) {
			throw new IllegalArgumentException("消息的Topic不能为空，请正确设置");
		}
		if (StringUtil.isEmpty(messageType)) {
			throw new IllegalArgumentException("消息的Type不能为空，请正确设置");
		}
		SubscriptMsgDetailInfo info = new SubscriptMsgDetailInfo();
		info.setPersistence(persist);
		info.setWaterMark(waterMark);
		Map<String, SubscriptMsgDetailInfo> subMap = subInfos.get(messageTopic);
		if (null == subMap) {
			subMap = new HashMap<String, SubscriptMsgDetailInfo>();
			subInfos.put(messageTopic, subMap);
		}
		// Adding the same topic and type again replaces the earlier detail.
		subMap.put(messageType, info);
	}

	public void setSubscription(
			Map<String, Map<String, SubscriptMsgDetailInfo>> subInfos) {
		// Existing entries are cleared in every case, so a null or empty argument leaves no
		// subscriptions. putAll copies only the outer entries, so each topic's inner map is the
		// very map the caller passed in.
		this.subInfos.clear();
		if (null != subInfos && subInfos.size() > 0) {
			this.subInfos.putAll(subInfos);
		}
	}

	public void setNotifyManager(NotifyManager notifyManager) {
		this.notifyManager = notifyManager;
	}

	public void init() throws Exception {
		notifyManager.subscribeMessages(subInfos);
	}
}
