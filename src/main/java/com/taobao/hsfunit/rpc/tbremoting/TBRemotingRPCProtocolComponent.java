/*
 * Implements the "HSF" protocol on the remoting transport. Registering hands the metadata to the
 * provider server. A call builds its request control from the method's settings and the target's
 * properties, copies the reliable-callback flag onto the request, and selects the invoke service
 * keyed by the method's asyncall type, or the sync key when the method has none. When a
 * ServiceInvokeTransform is found for the service's unique name, it rewrites the arguments and
 * their types before the call and the result after it. The setters must run before any call, since
 * invoke services and the provider server are only looked up here.
 */
package com.taobao.hsfunit.rpc.tbremoting;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsfunit.ServiceInvokeTransform;
import com.taobao.hsfunit.configuration.service.ConfigurationService;
import com.taobao.hsfunit.datastore.service.DataStoreService;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.rpc.service.RPCProtocolService;
import com.taobao.hsfunit.rpc.tbremoting.invoke.RequestControlImpl;
import com.taobao.hsfunit.rpc.tbremoting.serialize.HSFRequestSerialization;
import com.taobao.hsfunit.tbremoting.service.InvokeService;
import com.taobao.hsfunit.tbremoting.service.ProviderServer;
import com.taobao.hsfunit.util.HSFConstants;
import com.taobao.hsfunit.util.HSFServiceTargetUtil;
import com.taobao.remoting.serialize.SerializationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The "HSF" RPC protocol over the remoting transport. The asyncall type of the called method picks
 * the invoke service; methods without one are called synchronously.
 */
public class TBRemotingRPCProtocolComponent implements RPCProtocolService {
    private static final String PROTOCOL_TYPE = "HSF";

    private ConfigurationService configService;
    private DataStoreService dataStoreService;
    private ProviderServer providerServer;
    private Map<String, InvokeService> invokeServices = new HashMap<String, InvokeService>();

    public void setConfigService(ConfigurationService configService) {
        this.configService = configService;
    }

    public void setDataStoreService(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    public void setProviderServer(ProviderServer providerServer) {
        this.providerServer = providerServer;
    }

    /**
     * Registers the request serialization with the transport.
     */
    public void setSerialization(HSFRequestSerialization serialization) {
        // The serialization is registered under HSFRequest's class name through a static call, so
        // it applies to every HSFRequest the transport handles.
        SerializationUtil.registerCustom(HSFRequest.class.getName(), serialization);
    }

    /**
     * Keyed by getKey(), so a second service with the same key replaces the first.
     */
    public void setInvokeService(InvokeService invokeService) {
        invokeServices.put(invokeService.getKey(), invokeService);
    }

    public void registerProvider(ServiceMetadata metadata) throws HSFException {
        providerServer.publishService(metadata);
    }

    public boolean isNeedTarget(ServiceMetadata metadata, HSFRequest hsfRequest) {
        // Whether a call needs a target address is decided by the invoke service that the method's
        // asyncall type selects.
        return getInvokeService(metadata, hsfRequest.getMethodName()).isNeedTargetURL();
    }

    /**
     * Accepts host:port with a numeric port, with or without the properties after "?".
     */
    public boolean validTarget(String target) {
        // The formatted target must be one run of non-colon characters, a colon and digits only:
        // "host:12200" passes, while "host:abc" and "a:b:1" fail.
        return null != target && HSFServiceTargetUtil.formatTargetURL(target).matches("[^:]+:\\d+");
    }

    public Object invoke(HSFRequest hsfRequest, ServiceMetadata metadata, String target) throws HSFException {
        String methodName = hsfRequest.getMethodName();
        Properties targetProps = HSFServiceTargetUtil.getTargetProperties(target);
        RequestControlImpl control = new RequestControlImpl();
        // Timeout precedence: the method's own clientTimeout, then the target's _TIMEOUT, then
        // whatever RequestControlImpl starts with. For example, a method setting of 500 and
        // _TIMEOUT=3000 give 500; a non-numeric _TIMEOUT throws NumberFormatException.
        if (null != metadata.getMethodSpecial(methodName)) {
            control.setTimeout(metadata.getMethodSpecial(methodName).getClientTimeout());
        } else if (null != targetProps.getProperty("_TIMEOUT")) {
            control.setTimeout(Long.parseLong(targetProps.getProperty("_TIMEOUT")));
        }
        // Java bytes are used only when _SERIALIZETYPE equals HSFConstants.JAVA_SERIALIZE; any
        // other value, or none, selects Hessian.
        control.setProtocol(HSFConstants.JAVA_SERIALIZE.equals(targetProps.getProperty("_SERIALIZETYPE"))
                ? HSFConstants.JAVA_BYTE : HSFConstants.HESSIAN_BYTE);
        hsfRequest.setNeedReliableCallback(metadata.isReliableCallback());

        InvokeService invokeService = getInvokeService(metadata, methodName);
        ServiceInvokeTransform transform = ServiceInvokeTransform.Helper.find(metadata.getUniqueName());
        if (null == transform) {
            return invokeService.invoke(hsfRequest, metadata, target, control);
        }
        // The original arguments and types are kept, so that transformResponse, and
        // transformRequestTypes after the arguments have already been replaced, both see what the
        // caller passed.
        Object[] args = hsfRequest.getMethodArgs();
        String[] types = hsfRequest.getMethodArgSigs();
        try {
            hsfRequest.setMethodArgs(transform.transformRequest(methodName, args, types));
            hsfRequest.setMethodArgSigs(transform.transformRequestTypes(methodName, args, types));
            Object result = invokeService.invoke(hsfRequest, metadata, target, control);
            return transform.transformResponse(methodName, args, types, result);
        } catch (HSFException e) {
            throw e;
        } catch (Exception e) {
            throw new HSFException("动态服务转换出错", "服务为：" + metadata.getUniqueName(), e);
        }
    }

    public String getType() {
        return PROTOCOL_TYPE;
    }

    private InvokeService getInvokeService(ServiceMetadata metadata, String methodName) {
        ServiceMetadata.AsyncallMethod asyncallMethod = metadata.getAsyncallMethod(methodName);
        // A method with no asyncall entry uses INVOKE_REMOTE_SYNC; otherwise the type string, such
        // as "reliable", must equal the key of a registered invoke service.
        return invokeServices.get(null == asyncallMethod ? InvokeService.INVOKE_REMOTE_SYNC : asyncallMethod.getType());
    }
}
