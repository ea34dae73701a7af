/*
 * Contract for a single RPC protocol, named by getType, that can publish a provider, decide
 * whether a request needs a target, check a target string and invoke requests.
 */
package com.taobao.hsfunit.rpc.service;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;

public interface RPCProtocolService {
    void registerProvider(ServiceMetadata metadata) throws HSFException;

    boolean isNeedTarget(ServiceMetadata metadata, HSFRequest hsfRequest);

    boolean validTarget(String target);

    Object invoke(HSFRequest hsfRequest, ServiceMetadata metadata, String target) throws HSFException;

    String getType();
}
