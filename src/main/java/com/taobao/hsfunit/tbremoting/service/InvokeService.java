/*
 * Declares the contract for invoking a service: an implementation receives a request, its service
 * metadata, a target URL and request control, and returns a result or throws HSFException.
 */
package com.taobao.hsfunit.tbremoting.service;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.remoting.RequestControl;

/**
 * 描述：InvokeService接口
 */

public interface InvokeService {

    String INVOKE_REMOTE_SYNC = "SYNC";

    Object invoke(final HSFRequest hsfRequest, final ServiceMetadata serviceMetadata, final String targetURL, final RequestControl requestControl)
        throws HSFException;

    String getKey();

    boolean isNeedTargetURL();
}
