/*
 * Keeps, per service unique name and under one data-store module, the address list, the raw rule
 * configuration and a rule parsed from both. Each setter rewrites its own entry and then rebuilds
 * the parsed rule, so the rule follows the latest addresses and configuration whichever of the two
 * arrives first. getServiceAddress asks the stored rule for the method's addresses, or takes the
 * whole list when no rule is stored, and lets the route service pick one.
 */
package com.taobao.hsfunit.route.component;

import com.taobao.hsfunit.datastore.service.DataStoreService;
import com.taobao.hsfunit.log.LoggerInit;
import com.taobao.hsfunit.route.service.AddressService;
import com.taobao.hsfunit.route.service.RouteRule;
import com.taobao.hsfunit.route.service.RouteRuleParser;
import com.taobao.hsfunit.route.service.RouteRuleParserException;
import com.taobao.hsfunit.route.service.RouteService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Keeps each service's addresses and routing rule in the data store, and picks an address for a
 * call among those the rule gives its method.
 */
public class AddressComponent implements AddressService {
    private static final Log LOGGER = LoggerInit.LOGGER;
    /**
     * Keys are the unique name plus a suffix; for "Foo:1.0.0" they are "Foo:1.0.0#addresses",
     * "Foo:1.0.0#ruleConf" and "Foo:1.0.0#rule".
     */
    private static final String COMPONENT_NAME = "_$_ADDRESS#";
    private static final String ADDRESSES_SUFFIX = "#addresses";
    private static final String RULE_CONF_SUFFIX = "#ruleConf";
    private static final String RULE_SUFFIX = "#rule";

    private DataStoreService dataStoreService;
    private RouteRuleParser routeRuleParser;
    private RouteService routeService;

    public void setDataStoreService(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    public void setRouteRuleParser(RouteRuleParser routeRuleParser) {
        this.routeRuleParser = routeRuleParser;
    }

    public void setRouteService(RouteService routeService) {
        this.routeService = routeService;
    }

    public void setServiceAddresses(String serviceUniqueName, List<String> serviceAddresses) {
        dataStoreService.put(COMPONENT_NAME, serviceUniqueName + ADDRESSES_SUFFIX, serviceAddresses);
        rebuildRouteRule(serviceUniqueName);
    }

    public void setServiceRouteRule(String serviceUniqueName, Object configuration) {
        dataStoreService.put(COMPONENT_NAME, serviceUniqueName + RULE_CONF_SUFFIX, configuration);
        rebuildRouteRule(serviceUniqueName);
    }

    /**
     * A service without a rule, or whose rule fails to parse, keeps every address.
     */
    public String getServiceAddress(String serviceUniqueName, String methodName, String[] paramSigs,
                                    Object[] methodArgs) {
        List<String> addresses = dataStoreService.get(COMPONENT_NAME, serviceUniqueName + ADDRESSES_SUFFIX);
        RouteRule<String> rule = dataStoreService.get(COMPONENT_NAME, serviceUniqueName + RULE_SUFFIX);
        // With a rule in place, a method may get an empty list; RandomRouteComponent, for one,
        // then returns null, and so does a service whose addresses were never set.
        return routeService.getServiceAddress(null == rule ? addresses : rule.getAddresses(methodName));
    }

    private void rebuildRouteRule(String serviceUniqueName) {
        Object configuration = dataStoreService.get(COMPONENT_NAME, serviceUniqueName + RULE_CONF_SUFFIX);
        List<String> addresses = dataStoreService.get(COMPONENT_NAME, serviceUniqueName + ADDRESSES_SUFFIX);
        RouteRule<String> rule = null;
        if (null != configuration) {
            // When no addresses are stored yet, the rule is built against an empty list, and it is
            // rebuilt with the real list once setServiceAddresses runs.
            try {
                rule = routeRuleParser.parse(configuration,
                        null == addresses ? new ArrayList<String>() : addresses);
            } catch (RouteRuleParserException e) {
                LOGGER.error("服务[" + serviceUniqueName + "]的路由规则解析失败，使用全部地址", e);
            }
        }
        // Stores null when there is no configuration or parsing failed, which makes
        // getServiceAddress use every address rather than an earlier rule that is no longer valid.
        dataStoreService.put(COMPONENT_NAME, serviceUniqueName + RULE_SUFFIX, rule);
    }
}
