/*
 * Sets up reliable asynchronous HSF calls over a Notify messaging client, for both the consumer
 * and the provider side of a service. afterConsume gives each consumed service a NotifyManagerBean
 * that publishes on the "HSF" topic and, when callbacks are wanted, subscribes to a callback
 * message type handled by HSFCallbackMessageListener. afterPublish gives each provided service a
 * bean subscribed to the service's hashed message type and handled by HSFMessageListener, which
 * decodes the request, runs it through providerServer and may send the {request, response} pair
 * back. Both sides keep their beans in dataStoreService maps keyed by service unique name, so
 * dataStoreService must be injected before either hook runs and providerServer before provider
 * messages arrive.
 */
package com.taobao.hsfunit.tbremoting.invoke.component;

import com.caucho.hessian.io.HessianInput;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsfunit.datastore.service.DataStoreService;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.log.LoggerInit;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.notify.client.MessageListener;
import com.taobao.hsfunit.notify.client.MessageStatus;
import com.taobao.hsfunit.notify.client.NotifyManagerBean;
import com.taobao.hsfunit.notify.client.SendResult;
import com.taobao.hsfunit.notify.client.SubscriptMsgDetailInfo;
import com.taobao.hsfunit.notify.client.message.BytesMessage;
import com.taobao.hsfunit.notify.client.message.Message;
import com.taobao.hsfunit.process.service.ProcessHookService;
import com.taobao.hsfunit.tbremoting.service.ProviderServer;
import com.taobao.hsfunit.util.HSFConstants;
import com.taobao.hsfunit.util.UniqId;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 通过NOTIFY实现基于消息的异步可靠调用（持久异步调用）
 */
public class SupportReliableRPCProcessHookComponent implements
        ProcessHookService {
    /**
     * Namespace under which both bean maps are kept in dataStoreService.
     */
    private static final String COMPONENT_NAME = "_$_NOTIFY#";
    /**
     * Key of the consumer-side map filled by afterConsume.
     */
    private static final String NOTIFYMANAGERBEAN_STORE_KEY = "_beans";
    /**
     * Key of the provider-side map filled by afterPublish and read back by sendCallbackMessage to
     * publish replies.
     */
    private static final String NOTIFYMANAGERBEAN_CALLBACK_STORE_KEY = "_callback_beans";

    /**
     * Used by HSFMessageListener to execute each decoded request; null until injected and again
     * after a matching unset.
     */
    private ProviderServer providerServer = null;
    private static Log LOGGER = LoggerInit.LOGGER;
    private static final String DEFAULT_TOPIC = "HSF";
    /**
     * Appended to the hashed service name to form the consumer bean's group id.
     */
    private static final String GROUPID_SUFFIX = "#SENDER";
    /**
     * Appended to the hashed service name to form the callback message type; the consumer
     * subscription and the provider's send both build it from the same service name, which is how
     * a reply finds its caller.
     */
    private static final String CALLBACK_SUFFIX = "_CALLBACK";

    /**
     * Holds both bean maps; afterConsume and afterPublish dereference it directly, so it must be
     * set before either runs.
     */
    private DataStoreService dataStoreService = null;

    /**
     * 设置DataStoreService服务
     *
     * @param dataStoreService
     */
    public void setDataStoreService(DataStoreService dataStoreService) {

        this.dataStoreService = dataStoreService;
    }

    /**
     * 解绑DataStoreService服务
     *
     * @param dataStoreService
     */
    public void unsetDataStoreService(DataStoreService dataStoreService) {

        // Clears only when the same instance is being unbound, so unbinding a replaced service
        // does not drop the newer binding.
        if (this.dataStoreService == dataStoreService) {
            this.dataStoreService = null;
        }
    }

    /**
     * 注入HSF端服务
     *
     * @param providerServer
     */
    public void setProviderServer(ProviderServer providerServer) {
        this.providerServer = providerServer;
    }

    /**
     * 销毁HSF端服务注入
     *
     * @param providerServer
     */
    public void unsetProviderServer(ProviderServer providerServer) {
        if (this.providerServer == providerServer) {
            this.providerServer = null;
        }
    }

    /*
     * @see com.taobao.hsfunit.process.service.ProcessHookService#
     * afterConsume(com.taobao.hsfunit.model.metadata.ServiceMetadata)
     */
    @Override
    public void afterConsume(ServiceMetadata metadata) {
        // Services without reliable calls get no bean and no store entry.
        if (!metadata.isExistReliableCall()) {
            return;
        }
        // 组织NotifyManagerBean
        String serviceName = metadata.getUniqueName();
        // One hash feeds both names: for a hash h the group id is "h#SENDER" and the callback
        // message type is "h_CALLBACK".
        String serviceId = UniqId.getInstance().hashString(serviceName);

        NotifyManagerBean notifyManager = new NotifyManagerBean();
        notifyManager.setGroupId(serviceId + GROUPID_SUFFIX);
        notifyManager.setName("HSFReliableCall:" + serviceName);
        notifyManager.setDescription("HSF Reliable Call based on Notify");
        List<String> topics = new ArrayList<String>();
        topics.add(DEFAULT_TOPIC);
        notifyManager.setPublishTopics(topics);
        // The callback subscription and its listener are added only when the consumer wants
        // results back; otherwise the bean only publishes.
        if (metadata.isReliableCallback()) {
            // 同时接收可靠异步调用的返回结果
            Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeMessages =
                    new HashMap<String, Map<String, SubscriptMsgDetailInfo>>();
            SubscriptMsgDetailInfo info = new SubscriptMsgDetailInfo();
            // Same persistent subscription settings that afterPublish uses for the provider side.
            info.setPersistence(true);
            info.setWaterMark(-1);
            Map<String, SubscriptMsgDetailInfo> messageTypes =
                    new HashMap<String, SubscriptMsgDetailInfo>();
            messageTypes.put(serviceId + CALLBACK_SUFFIX, info);
            subscribeMessages.put(DEFAULT_TOPIC, messageTypes);
            notifyManager.setSubscribeMessages(subscribeMessages);
            notifyManager.setMessageListener(new HSFCallbackMessageListener(
                    metadata));
        }

        // Init failures are logged, not rethrown, so consuming continues; the bean is still stored
        // below either way.
        try {
            notifyManager.init();
            LOGGER.warn("成功设置服务[" + serviceName + "]为可靠调用方式！");
        } catch (Throwable t) {
            LOGGER.warn("设置服务[" + serviceName + "]为可靠调用方式时出现错误", t);
        }

        // Read-modify-write of the shared map: a second service with the same unique name replaces
        // the earlier bean.
        Map<String, NotifyManagerBean> beans =
                dataStoreService.get(
                        COMPONENT_NAME, NOTIFYMANAGERBEAN_STORE_KEY);
        if (beans == null) {
            beans = new HashMap<String, NotifyManagerBean>();
        }
        beans.put(serviceName, notifyManager);

        dataStoreService.put(COMPONENT_NAME, NOTIFYMANAGERBEAN_STORE_KEY,
                beans);
    }

    /**
     * Consumer-side listener, one per service, that turns a reply message into a call on the
     * service's callback handler.
     */
    class HSFCallbackMessageListener implements MessageListener {
        private final ServiceMetadata metadata;

        public HSFCallbackMessageListener(ServiceMetadata metadata) {
            this.metadata = metadata;
        }

        /**
         * (non-Javadoc)
         *
         * @see com.taobao.hsfunit.notify.client.MessageListener#receiveMessage
         *      (com.taobao.hsfunit.notify.client.message.Message,
         * com.taobao.hsfunit.notify.client.MessageStatus)
         */
        @Override
        public void receiveMessage(Message message, MessageStatus status) {
            // Non-bytes messages are only logged; the status is left untouched here, unlike the
            // provider listener.
            if (!(message instanceof BytesMessage)) {
                LOGGER.warn("所接收到的Message不是BytesMessage类型");
            } else {
                if (LOGGER.isDebugEnabled()) {
                    String pattern =
                            "HSF接收到源自[{0}]的NOTIFY消息. MsgId=[{1}], GroupId=[{2}], MsgType=[{3}].";
                    LOGGER.debug(MessageFormat.format(pattern, message
                            .getPushlisherHostName(), UniqId.getInstance()
                            .bytes2string(message.getMessageId()), message
                            .getGroupId(), message.getMessageType()));
                }

                BytesMessage receivedMessage = (BytesMessage) message;
                byte[] hsfByteMsg = receivedMessage.getBody();
                // Fixed to Java serialization, matching sendCallbackMessage, which always
                // serializes with JAVA_BYTE.
                byte serializeProtocol = HSFConstants.JAVA_BYTE;
                try {
                    // 回调消息体为 {request, response}
                    Object[] callback =
                            (Object[]) deserialize(serializeProtocol, hsfByteMsg, 0);
                    HSFRequest request = (HSFRequest) callback[0];
                    HSFResponse response = (HSFResponse) callback[1];

                    handleCallback(metadata, request, response);
                } catch (Exception e) {
                    // Any decode, cast or callback failure is logged; the status is not marked
                    // rollback-only.
                    LOGGER.error(
                            "接收到NOTIFY SERVER发送的异步消息后处理出现错误，NotifyServer："
                                    + message.getPushlisherHostName()
                                    + "，MsgId: "
                                    + UniqId.getInstance().bytes2string(
                                    message.getMessageId()) + "，GroupId："
                                    + message.getGroupId(), e);
                }
            }
        }

        /**
         * Looks up a public method named request method name plus the configured suffix, taking
         * (Object, Object, Throwable); for method "query" and suffix "_cb" it calls
         * query_cb(context, result, error). getMethod sees only public methods.
         */
        private void handleCallback(ServiceMetadata metadata,
                                    HSFRequest request, HSFResponse response) {

            Object callbackHandler = metadata.getCallbackHandler();
            String methodSuffix = metadata.getCallbackMethodSuffix();
            String callbackMethod = request.getMethodName() + methodSuffix;
            Class<?>[] callbackArgTypes =
                    new Class<?>[] {Object.class, Object.class, Throwable.class};

            Method handlerMethod = null;
            try {
                handlerMethod =
                        callbackHandler.getClass().getMethod(callbackMethod,
                                callbackArgTypes);
            } catch (Exception e) {
                LOGGER.error("获得回调方法失败，请检查配置", e);
            }

            // Null here means getMethod threw, so the callback is skipped.
            if (handlerMethod == null) {
                LOGGER.error("回调处理器没有相应的回调方法，请检查配置。service="
                        + request.getTargetServiceUniqueName() + "");
                return;
            }

            // Stays null when the request carried no context bytes (deserialize returns null) or
            // decoding failed; the handler is still called.
            Object invokeContext = null;
            try {
                invokeContext =
                        deserialize(HSFConstants.JAVA_BYTE, request.getInvokeContext(), 0);
            } catch (IOException e) {
                LOGGER.error("执行客户端回调时，反序列化调用上下文失败", e);
            }

            Object appResponse = response.getAppResponse();
            Object returnObj = null;
            Throwable t = null;
            // Picks the handler's second and third arguments: an error flag becomes an
            // HSFException with the error message, a Throwable app response is passed as the
            // error, anything else is the result with a null error.
            if (response.isError()) {
                t = new HSFException(response.getErrorMsg());
            } else if (appResponse instanceof Throwable) {
                t = (Throwable) appResponse;
            } else {
                returnObj = appResponse;
            }

            try {
                // Exceptions thrown by the handler arrive wrapped by reflection and are only
                // logged.
                handlerMethod.invoke(callbackHandler, invokeContext, returnObj, t);
            } catch (Exception e) {
                LOGGER.error("执行客户端回调失败。", e);
            }
        }
    }

    /**
     * Provider-side listener shared by nothing else; it finds its target through the request
     * itself rather than holding metadata.
     */
    class HSFMessageListener implements MessageListener {
        /**
         * (non-Javadoc)
         *
         * @see com.taobao.hsfunit.notify.client.MessageListener#receiveMessage
         *      (com.taobao.hsfunit.notify.client.message.Message,
         * com.taobao.hsfunit.notify.client.MessageStatus)
         */
        @Override
        public void receiveMessage(Message message, MessageStatus status) {
            if (!(message instanceof BytesMessage)) {
                LOGGER.warn("所接收到的Message不是BytesMessage类型");
            } else {
                if (LOGGER.isDebugEnabled()) {
                    String pattern =
                            "HSF接收到源自[{0}]的NOTIFY消息. MsgId=[{1}], GroupId=[{2}], MsgType=[{3}].";
                    LOGGER.debug(MessageFormat.format(pattern, message
                            .getPushlisherHostName(), UniqId.getInstance()
                            .bytes2string(message.getMessageId()), message
                            .getGroupId(), message.getMessageType()));
                }

                BytesMessage receivedMessage = (BytesMessage) message;

                byte[] hsfByteMsg = receivedMessage.getBody();

                // Java serialization is fixed here, so deserializeRequest takes its JAVA_BYTE
                // branch.
                byte serializeProtocol = HSFConstants.JAVA_BYTE;

                try {
                    HSFRequest request =
                            deserializeRequest(serializeProtocol, hsfByteMsg, 0);

                    // The decoded request is executed locally through the injected providerServer.
                    HSFResponse response =
                            SupportReliableRPCProcessHookComponent.this.providerServer
                                    .handleRequest(request);

                    // With a callback, even an error response is sent back to the caller instead
                    // of thrown; without one, an error response becomes an exception so the
                    // message is rolled back.
                    if (request.isNeedReliableCallback()) {
                        sendCallbackMessage(request, response);
                    } else {
                        if (response.isError()) {
                            throw new HSFException(response.getErrorMsg());
                        }
                    }
                } catch (Exception e) {
                    // Every failure path, including decode errors, error responses and failed
                    // callback sends, marks the delivery rollback-only.
                    status.setRollbackOnly();
                    LOGGER.error(
                            "接收到NOTIFY SERVER发送的异步消息后处理出现错误，NotifyServer："
                                    + message.getPushlisherHostName()
                                    + "，MsgId: "
                                    + UniqId.getInstance().bytes2string(
                                    message.getMessageId()) + "，GroupId："
                                    + message.getGroupId(), e);
                }
            }
        }

        /**
         * Publishes the {request, response} pair through the bean afterPublish stored for the
         * target service, using the type "hash_CALLBACK" that afterConsume subscribed to.
         */
        private void sendCallbackMessage(HSFRequest request,
                                         HSFResponse response) throws HSFException {

            String serviceName = request.getTargetServiceUniqueName();

            Map<String, NotifyManagerBean> beans =
                    SupportReliableRPCProcessHookComponent.this.dataStoreService
                            .get(COMPONENT_NAME,
                                    NOTIFYMANAGERBEAN_CALLBACK_STORE_KEY);

            // The lookup key is the request's target service unique name, which must equal the
            // unique name afterPublish stored under.
            NotifyManagerBean notifyManager = beans.get(serviceName);

            String messageType =
                    UniqId.getInstance().hashString(serviceName)
                            + CALLBACK_SUFFIX;

            BytesMessage message = new BytesMessage();
            byte serializeProtocol = HSFConstants.JAVA_BYTE;
            Object[] callbackObject = new Object[] {request, response};
            byte[] requestBytes = null;
            try {
                requestBytes =
                        serialize(serializeProtocol, callbackObject);
            } catch (IOException e) {
                throw new HSFException("执行可靠异步回调时序列化回调对象错误", e);
            }
            // Records the protocol byte on the message; the callback listener does not read it and
            // assumes JAVA_BYTE.
            message.setByteProperty("_SERIALIZETYPE", serializeProtocol);
            message.setMessageType(messageType);
            // Group id and message type are the same string.
            message.setGroupId(messageType);
            message.setTopic(DEFAULT_TOPIC);
            message.setBody(requestBytes);

            SendResult result = notifyManager.sendMessage(message);
            // A failed send becomes an HSFException, which the caller's catch turns into a
            // rollback.
            if (!result.isSuccess()) {
                throw new HSFException("持久异步回调失败", "所调用的目标服务为："
                        + serviceName + "，错误的原因为："
                        + result.getErrorMessage());
            }
        }
    }

    /*
     * @see com.taobao.hsfunit.process.service.ProcessHookService#
     * afterPublish(com.taobao.hsfunit.model.metadata.ServiceMetadata)
     */
    @Override
    public void afterPublish(ServiceMetadata metadata) {
        // Only services that support asynchronous calls get a provider bean.
        if (!metadata.isSupportAsyn()) {
            return;
        }

        // 组织NotifyManagerBean
        String serviceName = metadata.getUniqueName();
        // Unlike the callback type, the request message type is the bare hash, and it also serves
        // as the group id.
        String messageType = UniqId.getInstance().hashString(serviceName);

        NotifyManagerBean notifyManager = new NotifyManagerBean();
        notifyManager.setGroupId(messageType);
        notifyManager.setName("HSFServiceProvider");
        notifyManager
                .setDescription("HSFServiceProvider reliable call based on Notify");

        // A publish topic is configured only when callbacks must be sent; sendCallbackMessage
        // relies on it.
        if (metadata.isReliableCallback()) {
            // 如果回调结果返回，初始化发送者
            List<String> topics = new ArrayList<String>();
            topics.add(DEFAULT_TOPIC);
            notifyManager.setPublishTopics(topics);
        }

        Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeMessages =
                new HashMap<String, Map<String, SubscriptMsgDetailInfo>>();
        SubscriptMsgDetailInfo info = new SubscriptMsgDetailInfo();
        info.setPersistence(true);
        info.setWaterMark(-1);
        Map<String, SubscriptMsgDetailInfo> messageTypes =
                new HashMap<String, SubscriptMsgDetailInfo>();
        messageTypes.put(messageType, info);
        subscribeMessages.put(DEFAULT_TOPIC, messageTypes);
        notifyManager.setSubscribeMessages(subscribeMessages);
        // The listener takes no arguments; each message names its own target service.
        notifyManager.setMessageListener(new HSFMessageListener());

        try {
            notifyManager.init();
            LOGGER.warn("服务[" + serviceName + "]支持可靠异步调用！");
        } catch (Throwable t) {
            LOGGER.error("在将服务[" + serviceName + "]设置为支持可靠异步调用时出现错误", t);
        }

        // Stored by service unique name so sendCallbackMessage can fetch the bean for a request's
        // target.
        Map<String, NotifyManagerBean> beans =
                dataStoreService.get(
                        COMPONENT_NAME,
                        NOTIFYMANAGERBEAN_CALLBACK_STORE_KEY);
        if (beans == null) {
            beans = new HashMap<String, NotifyManagerBean>();
        }
        beans.put(serviceName, notifyManager);

        dataStoreService.put(COMPONENT_NAME,
                NOTIFYMANAGERBEAN_CALLBACK_STORE_KEY, beans);
    }

    /*
     * @see com.taobao.hsfunit.process.service.ProcessHookService#
     * preConsume(com.taobao.hsfunit.model.metadata.ServiceMetadata)
     */
    @Override
    public void preConsume(ServiceMetadata metadata) {

    }

    /*
     * @see com.taobao.hsfunit.process.service.ProcessHookService#
     * prePublish(com.taobao.hsfunit.model.metadata.ServiceMetadata)
     */
    @Override
    public void prePublish(ServiceMetadata metadata) {

    }

    /**
     * Delegates to the default CustomSerialization with the given protocol byte.
     */
    private static byte[] serialize(byte protocol, Object obj)
            throws IOException {
        CustomSerialization<Object> serialize = SerializationUtil.getDefaultSerialization();
        return serialize.serialize(protocol, obj);
    }

    /**
     * Null bytes give null without touching the serializer; idx is passed through as the start
     * offset.
     */
    private static Object deserialize(byte protocol, byte[] bytes, int idx)
            throws IOException {

        if (bytes == null) {
            return null;
        }
        CustomSerialization<Object> serialize = SerializationUtil.getDefaultSerialization();
        return serialize.deserialize(protocol, bytes, idx);
    }

    /**
     * 反序列化成（参数是HSF内部二次序列化后的）HSF Request
     *
     * @param bytes
     * @return
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    private static HSFRequest deserializeRequest(byte protocol, byte[] bytes, int idx)
            throws IOException {

        // Hessian layout: the request object comes first, then each argument in signature order,
        // read with its resolved type.
        if (HSFConstants.HESSIAN_BYTE == protocol) {
            ByteArrayInputStream input =
                    new ByteArrayInputStream(bytes, idx, bytes.length - idx);
            HessianInput hessianInput = new HessianInput(input);
            HSFRequest request = (HSFRequest) hessianInput.readObject();
            Object[] args = new Object[request.getMethodArgSigs().length];
            String[] sig = request.getMethodArgSigs();

            Class[] classSig = new Class[sig.length];
            // Primitive names are resolved through getPrimitiveType because Class.forName cannot
            // load names such as "int".
            for (int x = 0; x < sig.length; x++) {

                Class signature = getPrimitiveType(sig[x]);
                if (signature != null) {
                    classSig[x] = signature;
                } else {
                    try {
                        classSig[x] = Class.forName(sig[x]);
                    } catch (ClassNotFoundException e) {
                    }
                }
            }

            // Arguments are read from the same Hessian stream in signature order.
            for (int i = 0; i < request.getMethodArgSigs().length; i++) {
                args[i] = hessianInput.readObject(classSig[i]);
            }
            request.setMethodArgs(args);
            return request;
        } else if (HSFConstants.JAVA_BYTE == protocol) {

            // Java layout: the request and each argument are separate serialized objects, so each
            // is read with a fresh ObjectInputStream.
            ByteArrayInputStream input =
                    new ByteArrayInputStream(bytes, idx, bytes.length - idx);
            ObjectInputStream javaInput = new ObjectInputStream(input);

            try {
                HSFRequest request = (HSFRequest) javaInput.readObject();
                Object[] args = new Object[request.getMethodArgSigs().length];
                for (int i = 0; i < request.getMethodArgSigs().length; i++) {
                    // bytes.length minus the unread count is the absolute offset of the next
                    // object; for a 100-byte body with 40 bytes unread, the next stream starts at
                    // offset 60 with length 40.
                    input =
                            new ByteArrayInputStream(bytes, bytes.length
                                    - input.available(), input.available());
                    javaInput = new ObjectInputStream(input);
                    args[i] = javaInput.readObject();
                }
                request.setMethodArgs(args);
                return request;
            } catch (ClassNotFoundException e) {
                // A missing local class is logged as fatal and rethrown as an IOException carrying
                // only the message.
                LOGGER.fatal("反序列化时在本地无法找到类[" + e.getMessage() + "].", e);
                throw new IOException(e.getMessage());
            } finally {
                // Closes the last streams opened; earlier per-argument streams are replaced
                // without closing.
                input.close();
                javaInput.close();
            }
        }

        // Any protocol other than the Hessian and Java bytes is rejected.
        throw new IllegalArgumentException("不可识别的序列化协议: " + protocol);
    }

    /**
     * Maps Java primitive keywords to their Class objects; for example "int" gives Integer.TYPE,
     * while "java.lang.Integer" gives null and is left to Class.forName.
     */
    private static Class getPrimitiveType(String name) {

        if (name.equals("byte")) {
            return Byte.TYPE;
        }
        if (name.equals("short")) {
            return Short.TYPE;
        }
        if (name.equals("int")) {
            return Integer.TYPE;
        }
        if (name.equals("long")) {
            return Long.TYPE;
        }
        if (name.equals("char")) {
            return Character.TYPE;
        }
        if (name.equals("float")) {
            return Float.TYPE;
        }
        if (name.equals("double")) {
            return Double.TYPE;
        }
        if (name.equals("boolean")) {
            return Boolean.TYPE;
        }
        if (name.equals("void")) {
            return Void.TYPE;
        }
        return null;
    }
}
