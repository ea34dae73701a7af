/*
 * Makes a blocking remote call. It gets a client for the host:port part of the target address,
 * sends the request with a future, and waits up to the control's timeout. It then unwraps the
 * provider's HSFResponse. A failed connection, a failed send, a timeout or an error response each
 * becomes an HSFException; otherwise the app response is returned. That response may be an
 * exception object the service method threw.
 */
package com.taobao.hsfunit.tbremoting.invoke.component;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.exception.HSFTimeOutException;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.tbremoting.service.InvokeService;
import com.taobao.hsfunit.util.HSFConstants;
import com.taobao.hsfunit.util.HSFServiceTargetUtil;
import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.RequestControl;
import com.taobao.remoting.ResponseFuture;

/**
 * Sends the request and waits up to the control's timeout for the provider's answer.
 */
public class SyncInvokeComponent implements InvokeService {

    /**
     * Milliseconds; used only when the control's getTimeout throws UnsupportedOperationException.
     */
    private static final long DEFAULT_TIMEOUT = 3000;

    @Override
    public Object invoke(HSFRequest request, ServiceMetadata metadata, String targetURL, RequestControl control)
            throws HSFException {

        Client client = null;
        try {
            client = ClientManager.getImpl().get(HSFConstants.APPTYPE_FORREMOTING,
                    HSFServiceTargetUtil.formatTargetURL(targetURL));
        } catch (Exception e) {
            throw new HSFException("调用远程HSF服务时无法取得连接[" + targetURL + "]", e);
        }
        long timeout = DEFAULT_TIMEOUT;
        try {
            timeout = control.getTimeout();
        } catch (UnsupportedOperationException e) {
            // 未设置超时时间，使用默认值
        }
        Object response = null;
        try {
            // When the wait runs out, get returns the ASYN_NOT_DONE marker rather than throwing,
            // so the timeout is detected below.
            response = client.invokeWithFuture(request, control).get(timeout);
        } catch (Exception e) {
            throw new HSFException("同步调用远程HSF服务时出现错误，所调用的目标地址为：" + targetURL, e);
        }
        // Identity check against the marker; the timeout used is reported in the nested
        // HSFTimeOutException.
        if (ResponseFuture.ASYN_NOT_DONE == response) {
            throw new HSFException("同步调用远程HSF服务超时", "所调用的目标地址为：" + targetURL,
                    new HSFTimeOutException("超时时间为" + timeout + "毫秒"));
        }
        HSFResponse hsfResp = (HSFResponse) response;
        // The provider sets this for an unknown service or method or a failed reflective call; the
        // provider's message is used for both arguments.
        if (hsfResp.isError()) {
            throw new HSFException(hsfResp.getErrorMsg(), hsfResp.getErrorMsg());
        }
        return hsfResp.getAppResponse();
    }

    @Override
    public String getKey() {

        return INVOKE_REMOTE_SYNC;
    }

    @Override
    public boolean isNeedTargetURL() {

        return true;
    }
}
