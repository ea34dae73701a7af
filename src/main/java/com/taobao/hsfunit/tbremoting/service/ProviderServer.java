package com.taobao.hsfunit.tbremoting.service;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;

/**
 * The provider side: makes services callable and answers requests.
 */
public interface ProviderServer {

    /**
     * Makes the service callable, starting the server on first use.
     */
    void publishService(ServiceMetadata metadata) throws HSFException;

    HSFResponse handleRequest(HSFRequest request);
}
