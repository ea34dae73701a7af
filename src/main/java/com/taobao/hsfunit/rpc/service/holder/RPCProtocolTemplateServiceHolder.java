/*
 * Keeps one template service in a static field shared by the whole class loader, so callers can
 * replace it at runtime.
 */
package com.taobao.hsfunit.rpc.service.holder;

import com.taobao.hsfunit.rpc.service.RPCProtocolTemplateService;

/**
 * 管理RPC的invoke方法的Holder。通过它，可以实现在hsf rpc与remoting rpc进行动态的切换。<br>
 */
public class RPCProtocolTemplateServiceHolder {
    /**
     * Stays null until setService runs, and getService returns null in that state.
     */
    private static RPCProtocolTemplateService service = null;

    public static RPCProtocolTemplateService getService() {
        return service;
    }

    public static void setService(RPCProtocolTemplateService templateService) {
        service = templateService;
    }

    public static void unsetService(RPCProtocolTemplateService templateService) {
        // Clears only the instance passed in, so unsetting an old service does not remove a newer
        // one set since.
        if (service == templateService) {
            service = null;
        }
    }
}
