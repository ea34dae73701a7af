/*
 * Declares publishing a service's metadata and subscribing to it; MetadataComponent implements
 * both.
 */
package com.taobao.hsfunit.model.metadata.service;

import com.taobao.hsfunit.model.metadata.ServiceMetadata;

public interface MetadataService {
    public void publish(ServiceMetadata metadata);

    public void subscriber(ServiceMetadata metadata);
}
