/*
 * Uniform random pick: with three addresses, each has a one-in-three chance per call; null or
 * empty input gives null, which callers must handle.
 */
package com.taobao.hsfunit.route.component;

import com.taobao.hsfunit.route.service.RouteService;

import java.util.List;
import java.util.Random;

/**
 * Picks one address at random; null when there is none.
 */
public class RandomRouteComponent implements RouteService {
    private final Random random = new Random();

    public String getServiceAddress(List<String> serviceAddresses) {
        if (null == serviceAddresses || serviceAddresses.isEmpty()) {
            return null;
        }
        return serviceAddresses.get(random.nextInt(serviceAddresses.size()));
    }
}
