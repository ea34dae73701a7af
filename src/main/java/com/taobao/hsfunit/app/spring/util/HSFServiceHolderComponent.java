/*
 * Static holder for the process and metadata services: the setters are instance methods but write
 * static fields, so the last value set is what every caller gets from the static getters.
 */
package com.taobao.hsfunit.app.spring.util;

import com.taobao.hsfunit.model.metadata.service.MetadataService;
import com.taobao.hsfunit.process.component.ProcessComponent;

/**
 * Holds the process and metadata services that HSFContainer builds, for callers to reach.
 */
public class HSFServiceHolderComponent {
    /**
     * Null until setProcessService runs, so a caller must have it set before calling publish or
     * consume through getProcessService.
     */
    private static ProcessComponent processService = null;
    private static MetadataService metadataService = null;

    public static ProcessComponent getProcessService() {
        return processService;
    }

    public void setProcessService(ProcessComponent processService) {
        HSFServiceHolderComponent.processService = processService;
    }

    public static MetadataService getMetadataService() {
        return metadataService;
    }

    public void setMetadataService(MetadataService metadataService) {
        HSFServiceHolderComponent.metadataService = metadataService;
    }
}
