package com.taobao.hsfunit.process.service;

import com.taobao.hsfunit.model.metadata.ServiceMetadata;

/**
 * Hooks run around publishing and consuming a service.
 */
public interface ProcessHookService {
    void prePublish(ServiceMetadata metadata);

    void afterPublish(ServiceMetadata metadata);

    void preConsume(ServiceMetadata metadata);

    void afterConsume(ServiceMetadata metadata);
}
