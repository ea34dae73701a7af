/*
 * Sends a request whose reply is collected later. The ResponseFuture returned by the client is
 * stored in HSFResponseFuture's thread-local, and the method returns the default value for the
 * method's return type. The caller then reads the result with HSFResponseFuture.getResponse on the
 * same thread, and a later future call on that thread replaces the stored future.
 */
package com.taobao.hsfunit.tbremoting.invoke.component;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.tbremoting.invoke.HSFResponseFuture;
import com.taobao.hsfunit.tbremoting.service.InvokeService;
import com.taobao.hsfunit.util.HSFConstants;
import com.taobao.hsfunit.util.HSFServiceTargetUtil;
import com.taobao.hsfunit.util.ReflectionUtil;
import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.RequestControl;

public class FutureInvokeComponent implements InvokeService {

    private static final String INVOKE_REMOTE_FUTURE = "FUTURE";

    @Override
    public Object invoke(HSFRequest request, ServiceMetadata metadata, String targetURL, RequestControl control)
            throws HSFException {

        String methodName = request.getMethodName();
        Client client = null;
        try {
            client = ClientManager.getImpl().get(HSFConstants.APPTYPE_FORREMOTING,
                    HSFServiceTargetUtil.formatTargetURL(targetURL));
        } catch (Exception e) {
            // When the connection fails, the exception is thrown before setFuture runs, so the
            // thread keeps whatever future it held before.
            throw new HSFException("调用远程HSF服务时无法取得连接[" + targetURL + "]", e);
        }
        HSFResponseFuture.setFuture(client.invokeWithFuture(request, control));
        ServiceMetadata.AsyncallMethod funcDesc = metadata.getAsyncallMethod(methodName);
        return ReflectionUtil.defaultReturn(funcDesc.getMethod());
    }

    @Override
    public String getKey() {

        return INVOKE_REMOTE_FUTURE;
    }

    @Override
    public boolean isNeedTargetURL() {

        return true;
    }
}
