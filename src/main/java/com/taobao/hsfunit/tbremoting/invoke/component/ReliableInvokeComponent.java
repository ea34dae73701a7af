/*
 * Makes a "reliable" call by publishing the serialized request as a message instead of contacting
 * a target directly. The NotifyManagerBean for the service is taken from a map in the injected
 * DataStoreService. The request is serialized with the custom serializer registered for
 * HSFRequest, using the Java protocol byte, and the message is tagged with a type and group
 * derived from the service name. A failed send becomes an HSFException; on success the default
 * value for the method's return type is returned, and no target URL is needed.
 */
package com.taobao.hsfunit.tbremoting.invoke.component;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsfunit.datastore.service.DataStoreService;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.notify.client.NotifyManagerBean;
import com.taobao.hsfunit.notify.client.SendResult;
import com.taobao.hsfunit.notify.client.message.BytesMessage;
import com.taobao.hsfunit.tbremoting.service.InvokeService;
import com.taobao.hsfunit.util.HSFConstants;
import com.taobao.hsfunit.util.ReflectionUtil;
import com.taobao.hsfunit.util.UniqId;
import com.taobao.remoting.RequestControl;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class ReliableInvokeComponent implements InvokeService {

    private static final String INVOKE_RELIABLE = "reliable";

    public static final String COMPONENT_NAME = "_$_NOTIFY#";

    public static final String NOTIFYMANAGERBEAN_STORE_KEY = "_beans";

    private static final String DEFAULT_TOPIC = "HSF";

    /**
     * Set through setDataStoreService, and it must be set before invoke is called, because invoke
     * reads from it directly.
     */
    private DataStoreService dataStoreService = null;

    public void setDataStoreService(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    /**
     * Clears the reference only when the instance being removed is the current one; removing any
     * other instance leaves the current one in place.
     */
    public void unsetDataStoreService(DataStoreService dataStoreService) {
        if (this.dataStoreService == dataStoreService) {
            this.dataStoreService = null;
        }
    }

    @Override
    public Object invoke(HSFRequest request, ServiceMetadata metadata, String targetURL, RequestControl control)
            throws HSFException {

        String serviceName = metadata.getUniqueName();
        Map<String, NotifyManagerBean> serviceNotifyManagerBeans = this.dataStoreService
                .get(ReliableInvokeComponent.COMPONENT_NAME, ReliableInvokeComponent.NOTIFYMANAGERBEAN_STORE_KEY);
        // The store must hold a map under COMPONENT_NAME and NOTIFYMANAGERBEAN_STORE_KEY, and that
        // map must have an entry for this service's unique name.
        NotifyManagerBean notifyManager = serviceNotifyManagerBeans.get(serviceName);
        // The hash of the service name is used as both message type and group id, so all messages
        // for one service share them.
        String messageType = UniqId.getInstance().hashString(serviceName);
        BytesMessage message = new BytesMessage();
        // The protocol is always JAVA_BYTE. The same byte is also recorded in the _SERIALIZETYPE
        // message property.
        byte serializeProtocol = HSFConstants.JAVA_BYTE;
        if (request.isNeedReliableCallback()) {
            // The context is read and then removed from the metadata's invoke context holder, so
            // it is attached to this call only. It must be Serializable, or the cast fails. A null
            // context leaves the request's invoke context unset.
            Serializable invokeContext = (Serializable) metadata.getInvokeContext().get();
            metadata.getInvokeContext().remove();
            if (invokeContext != null) {
                try {
                    request.setInvokeContext(serializeByJava(invokeContext));
                } catch (IOException e) {
                    throw new HSFException("执行可靠异步调用时序列化调用上下文错误", e);
                }
            }
        }

        byte[] requestBytes = null;
        try {
            requestBytes = serialize(serializeProtocol, request);
        } catch (IOException e) {
            throw new HSFException("执行可靠异步调用时序列化请求对象错误", e);
        }
        message.setByteProperty("_SERIALIZETYPE", serializeProtocol);
        message.setMessageType(messageType);
        message.setGroupId(messageType);
        message.setTopic(DEFAULT_TOPIC);

        message.setBody(requestBytes);

        SendResult result = notifyManager.sendMessage(message);

        // A failed send result is turned into an HSFException that carries the service name and
        // the reported error text.
        if (!result.isSuccess()) {
            throw new HSFException("持久异步调用失败", "所调用的目标服务为：" + serviceName + "，错误的原因为："
                    + result.getErrorMessage());
        }
        String funcName = request.getMethodName();
        ServiceMetadata.AsyncallMethod funcDesc = metadata.getAsyncallMethod(funcName);
        return ReflectionUtil.defaultReturn(funcDesc.getMethod());
    }

    @Override
    public String getKey() {

        return INVOKE_RELIABLE;
    }

    @Override
    public boolean isNeedTargetURL() {

        return false;
    }

    /**
     * Uses whatever custom serialization is registered under HSFRequest's class name, so the body
     * format depends on that registration and on the protocol byte passed in.
     */
    private byte[] serialize(byte protocol, HSFRequest hsfRequest) throws IOException {

        CustomSerialization<Object> serial = SerializationUtil.getCustom(HSFRequest.class.getName());
        return serial.serialize(protocol, hsfRequest);
    }

    /**
     * Writes obj with a Java ObjectOutputStream. The flush before toByteArray pushes buffered
     * block data into bout, and the finally block closes the stream even if writeObject fails.
     */
    private byte[] serializeByJava(Serializable obj) throws IOException {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream javaOutput = new ObjectOutputStream(bout);
        try {
            javaOutput.writeObject(obj);
            javaOutput.flush();
            return bout.toByteArray();
        } finally {
            javaOutput.close();
        }
    }
}
