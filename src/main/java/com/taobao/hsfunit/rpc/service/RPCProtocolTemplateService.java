/*
 * Protocol-independent front that takes a protocol type string as the first argument to choose the
 * handler. Invocation comes in two forms: by a reflected Method, or by method name plus parameter
 * type names as strings.
 */
package com.taobao.hsfunit.rpc.service;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;

import java.lang.reflect.Method;

public interface RPCProtocolTemplateService {
    /**
     * 发布服务
     */
    void registerProvider(String type, ServiceMetadata metadata) throws HSFException;

    /**
     * Answers per request, so the same metadata can need a target for some calls and not others.
     */
    boolean isNeedTarget(String type, ServiceMetadata metadata, HSFRequest hsfRequest);

    boolean validTarget(String type, String target);

    /**
     * 以 Method 所信息方式来调用。
     */
    Object invokeWithMethodObject(String type, ServiceMetadata metadata, Method method, Object[] params)
        throws HSFException, Exception;

    /**
     * 以方法名+参数类型 所信息方式来调用。
     */
    Object invokeWithMethodInfos(String type, ServiceMetadata metadata, String methodName, String[] paramTypeStrs,
                                 Object[] params) throws HSFException, Exception;
}
