/*
 * Sends a request asynchronously and hands the reply to the callback instance registered for the
 * method in the service metadata. The client is looked up by the formatted target URL, and the
 * call is issued with an HSFCallbackAdapter wrapping that callback. The method returns at once
 * with the default value for the method's return type, so the real result arrives only through the
 * callback.
 */
package com.taobao.hsfunit.tbremoting.invoke.component;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.tbremoting.invoke.HSFResponseCallback;
import com.taobao.hsfunit.tbremoting.service.InvokeService;
import com.taobao.hsfunit.util.HSFConstants;
import com.taobao.hsfunit.util.HSFServiceTargetUtil;
import com.taobao.hsfunit.util.ReflectionUtil;
import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.RequestControl;

public class CallbackInvokeComponent implements InvokeService {

    private static final String INVOKE_REMOTE_CALLBACK = "CALLBACK";

    @Override
    public Object invoke(HSFRequest request, ServiceMetadata metadata, String targetURL, RequestControl control)
            throws HSFException {

        String methodName = request.getMethodName();
        ServiceMetadata.AsyncallMethod funcDesc = metadata.getAsyncallMethod(methodName);
        // The metadata must hold an AsyncallMethod for this method name, and its callback instance
        // must implement HSFResponseCallback, or this cast fails.
        HSFResponseCallback bizCallback = (HSFResponseCallback) funcDesc.getCallbackInstance();
        Client client = null;
        try {
            // If no client can be obtained, the failure is wrapped in an HSFException that names
            // the target URL; nothing has been sent at that point.
            client = ClientManager.getImpl().get(HSFConstants.APPTYPE_FORREMOTING,
                    HSFServiceTargetUtil.formatTargetURL(targetURL));
        } catch (Exception e) {
            throw new HSFException("同步调用远程HSF服务时出现错误，所调用的目标地址为：" + targetURL, e);
        }
        client.invokeWithCallback(request, new HSFResponseCallback.HSFCallbackAdapter(bizCallback), control);
        return ReflectionUtil.defaultReturn(funcDesc.getMethod());
    }

    @Override
    public String getKey() {

        return INVOKE_REMOTE_CALLBACK;
    }

    @Override
    public boolean isNeedTargetURL() {

        return true;
    }
}
