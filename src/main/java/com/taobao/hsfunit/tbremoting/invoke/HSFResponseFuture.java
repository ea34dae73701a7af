/*
 * Keeps the pending ResponseFuture per thread so a caller can collect the result of a future-style
 * call later on the same thread. setFuture must run first on that thread. getResponse then waits
 * up to timeout and returns the ASYN_NOT_DONE marker unchanged if the call has not completed.
 * Otherwise it unwraps the application response, turning error replies and RemotingException into
 * HSFException.
 */
package com.taobao.hsfunit.tbremoting.invoke;

import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.ResponseFuture;

public class HSFResponseFuture {

    public static ThreadLocal<ResponseFuture> future = new ThreadLocal<ResponseFuture>();

    public static void setFuture(ResponseFuture future) {
        HSFResponseFuture.future.set(future);
    }

    public static Object getResponse(long timeout) throws HSFException, InterruptedException {

        if (null == HSFResponseFuture.future.get()) {
            throw new HSFException("线程[" + Thread.currentThread() + "]没有设置线程局部变量ResponseFuture.");
        }
        HSFResponse hsfResp = null;
        try {
            Object response = HSFResponseFuture.future.get().get(timeout);
            if (ResponseFuture.ASYN_NOT_DONE == response) {
                return response;
            }
            hsfResp = (HSFResponse) response;
            if (hsfResp.isError()) {
                throw new HSFException(hsfResp.getErrorMsg(), hsfResp.getErrorMsg());
            }
            return hsfResp.getAppResponse();
        } catch (RemotingException re) {
            throw new HSFException(re.getMessage(), re);
        }
    }
}
