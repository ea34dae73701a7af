package com.taobao.hsfunit.route.service;

import java.util.List;

/**
 * Route service is a load balance component which is used to choose a hsf
 * provider when RPC is being called.
 * 
 */
public interface RouteService {

    /**
     * Picks one address from the given provider address list.
     */
    public String getServiceAddress(List<String> serviceAddresses);
}
