package com.taobao.hsfunit.notify.client;

import com.taobao.hsfunit.notify.client.message.Message;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Notify的管理接口.
 */
public interface SyncManager {
	/**
	 * 发送postMessage
	 * @param hsfMessage 待发送的消息
	 * @return 发送的结果{@link SendResult}
	 */
	SendResult sendMessage(Message hsfMessage);
	/**
	 * 发送事务消息,运行在事务消息里面的send一定会是同步send
	 * @param hsfMessage 待发送的消息
	 * @param runner 事务回调
	 * @return 发送的结果
	 */
	public SendResult sendMessage(Message hsfMessage,SendMessageCallback runner);
	/**
	 * 设置所有的订阅的消息，如果有冲突，则重叠.
	 * @param subscriptInfo 订阅消息的参数，第一维表示消息类型，第二维表示消息类型内的topic,第三维度表示消息的订阅属性({@link SubscriptMsgDetailInfo})
	 */
	public void setSubscribeMessages(final Map<String,Map<String,SubscriptMsgDetailInfo>> subscriptInfo);
	/**
	 * 订阅另外的消息，已经订阅过的消息也能够成功.
	 * @param subscriptInfo 订阅消息的参数，第一维表示消息类型，第二维表示消息类型内的topic,第三维度表示消息的订阅属性({@link SubscriptMsgDetailInfo})
	 */
	public void subscribeMessages(final Map<String,Map<String,SubscriptMsgDetailInfo>> subscriptInfo);
	/**
	 * 订阅一条消息.
	 * @param topic 消息的topic
	 * @param messageType 消息类型
	 * @param persistSub 是否需要持久化订阅，如果需要，则当broker重启后消息不会丢失
	 * @param waterMark 消息订阅的时候的偏移位置：-2 timestamp最小; -1 timestamp最大; 0 新零开始; > 0 指定
	 */
	public void subscribeMessage(final String topic,final String messageType,final boolean persistSub,final int waterMark);
	/**
	 * 设置消息监听器.
	 * @param messageListener 消息监听器
	 */
	public void setMessageListener(final MessageListener messageListener);
	/**
	 * 设置事务消息监听器.
	 * @param checkMessageListener 事务消息检查监听器
	 */
	public void setCheckMessageListener(final CheckMessageListener checkMessageListener);
	
	/**
	 * 设置Publisher的topic,在这里申请的topic会在客户端保持连接状态下自动申请
	 * @param publishTopics
	 */
	public void setPublishTopics(final List<String> publishTopics);
	/**
	 * 重新设置所有的Publish Topic
	 * @param publishTopics 
	 */
	public void resetPublishTopics(final Collection<String> publishTopics);
	/**
	 * 增加一个发布topic
	 */
	public void addPublishTopic(final String topic);
	
	/**
	 * Settings for the message thread pool. Each value is passed on as given, with no range check
	 * at this level.
	 */
	public void setMessageTPCorePoolSize(final int corePoolSize);
    public void setMessageTPMaxPoolSize(final int maxPoolSize);
    public void setMessageTPKeepAliveTime(final long keepAliveTime);
    public void setMessageTPMaxQueueSize(final int maxQueueSize);
    
    /**
     * The same four settings, kept separately, for the pool that serves transaction check
     * messages.
     */
    public void setCheckmessageTPCorePoolSize(final int corePoolSize);
    public void setCheckmessageTPMaxPoolSize(final int maxPoolSize);
    public void setCheckmessageTPKeepAliveTime(final long keepAliveTime);
    public void setCheckMessageTPMaxQueueSize(final int maxQueueSize);
    /**
	 * 获取当前与Broker的连接数大小，默认为1
	 */
	public int getConnectionCount();
	/**
	 * 设置当前与Broker的连接数大小，默认为1
	 */
	public void setConnectionCount(final int connectionCount);
	/**
	 * 设置消息压缩尺寸，默认会使用全局配置，如果不好，则使用传入的.<br>
	 * 调整这个值将会对部分消息采用压缩发送，如果未压缩之前大于这个值，但是在压缩后小于这个值，则消息会被压缩后发送.
	 */
	public void setMessageCompressSize(final int size);
	/**
	 * 设置消息最大尺寸，默认会使用全局配置，如果不好，则使用传入的.
	 */
	public void setMaxStringMessageSize(final int size);
	/**
	 * 获取消息的压缩尺寸设置.
	 */
	public int getMessageCompressSize();
	/**
	 * 获取消息的最大尺寸设置.
	 */
	public int getMaxStringMessageSize();
}
