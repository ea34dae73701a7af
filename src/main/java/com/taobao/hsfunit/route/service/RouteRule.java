package com.taobao.hsfunit.route.service;

import java.util.List;

/**
 * A parsed routing rule: the addresses each method may use.
 */
public interface RouteRule<M> {

    /**
     * The addresses the method may use, possibly none.
     */
    List<M> getAddresses(String methodName);
}
