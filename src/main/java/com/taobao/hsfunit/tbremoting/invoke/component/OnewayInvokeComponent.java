/*
 * Sends the request one way through client.oneway, with no callback or future, and returns the
 * default value for the method's declared return type. The control argument is not passed on, and
 * no reply is read here. Only a failure to get a client is reported, as an HSFException.
 */
package com.taobao.hsfunit.tbremoting.invoke.component;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.tbremoting.service.InvokeService;
import com.taobao.hsfunit.util.HSFConstants;
import com.taobao.hsfunit.util.HSFServiceTargetUtil;
import com.taobao.hsfunit.util.ReflectionUtil;
import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.RequestControl;

public class OnewayInvokeComponent implements InvokeService {

    private static final String INVOKE_REMOTE_ONEWAY = "ONEWAY";

    @Override
    public Object invoke(HSFRequest request, ServiceMetadata metadata, String targetURL, RequestControl control)
            throws HSFException {

        Client client = null;
        try {
            client = ClientManager.getImpl().get(HSFConstants.APPTYPE_FORREMOTING,
                    HSFServiceTargetUtil.formatTargetURL(targetURL));
        } catch (Exception e) {
            throw new HSFException("异步Oneway方式调用远程HSF服务时出现错误，所调用的目标地址为：" + targetURL, e);
        }
        client.oneway(request);
        // The metadata must hold an AsyncallMethod for this method name, because its Method
        // supplies the return type for the default value.
        String funcName = request.getMethodName();
        ServiceMetadata.AsyncallMethod funcDesc = metadata.getAsyncallMethod(funcName);
        return ReflectionUtil.defaultReturn(funcDesc.getMethod());
    }

    @Override
    public String getKey() {

        return INVOKE_REMOTE_ONEWAY;
    }

    @Override
    public boolean isNeedTargetURL() {

        return true;
    }
}
