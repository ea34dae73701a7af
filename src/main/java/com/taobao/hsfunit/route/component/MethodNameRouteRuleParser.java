/*
 * Parses a method-name rule into a RouteRule backed by a map that is built once, at parse time.
 * Each entry's listed host:port values are compared with each service address after String.valueOf
 * and formatTargetURL, and the matching addresses keep the order of the service list.
 */
package com.taobao.hsfunit.route.component;

import com.taobao.hsfunit.route.service.RouteRule;
import com.taobao.hsfunit.route.service.RouteRuleParser;
import com.taobao.hsfunit.route.service.RouteRuleParserException;
import com.taobao.hsfunit.util.HSFServiceTargetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 按方法名路由：规则为 "Groovy_v200907@" 加上以 ";" 或换行分隔的 "method=host:port[,host:port...]"。
 * A listed method may use only the addresses whose host:port is listed; any other method every
 * address. An empty body routes nothing.
 */
public class MethodNameRouteRuleParser implements RouteRuleParser {
    private static final String RULE_PREFIX = "Groovy_v200907@";

    public <M> RouteRule<M> parse(Object routeRuleConf, final List<M> serviceAddresses)
            throws RouteRuleParserException {
        if (!(routeRuleConf instanceof String) || !((String) routeRuleConf).startsWith(RULE_PREFIX)) {
            throw new RouteRuleParserException("路由规则格式不正确：" + routeRuleConf);
        }
        final Map<String, List<M>> methodAddresses = new HashMap<String, List<M>>();
        String body = ((String) routeRuleConf).substring(RULE_PREFIX.length());
        // A rule such as "Groovy_v200907@a=h1:1;b=h2:2" gives entries "a=h1:1" and "b=h2:2"; blank
        // pieces, such as the one between CR and LF, are skipped.
        for (String entry : body.split("[;\r\n]")) {
            if (entry.trim().length() == 0) {
                continue;
            }
            int eq = entry.indexOf('=');
            if (eq < 0) {
                throw new RouteRuleParserException("路由规则缺少'='：" + entry);
            }
            // The list splits on commas with any spaces around them, so "h1:1 , h2:2" gives
            // {"h1:1", "h2:2"}; an address counts only if its formatted form equals one of them
            // exactly.
            Set<String> hostPorts = new HashSet<String>(Arrays.asList(entry.substring(eq + 1).trim().split("\\s*,\\s*")));
            List<M> allowed = new ArrayList<M>();
            for (M address : serviceAddresses) {
                if (hostPorts.contains(HSFServiceTargetUtil.formatTargetURL(String.valueOf(address)))) {
                    allowed.add(address);
                }
            }
            // A method named in two entries keeps only the later entry.
            methodAddresses.put(entry.substring(0, eq).trim(), allowed);
        }
        return new RouteRule<M>() {
            public List<M> getAddresses(String methodName) {
                List<M> allowed = methodAddresses.get(methodName);
                // Unlisted methods get the very list passed to parse, not a copy, so later changes
                // to that list show through.
                return null == allowed ? serviceAddresses : allowed;
            }
        };
    }
}
