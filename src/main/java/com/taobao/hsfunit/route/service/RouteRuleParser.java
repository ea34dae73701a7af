package com.taobao.hsfunit.route.service;

import java.util.List;

/**
 * @see RouteRule 路由规则解析器
 * 
 */
public interface RouteRuleParser {

    /**
     * 解析路由规则
     * 
     * @param routeRuleConf :路由规则配置数据
     * @param serviceAddresses:服务名和IP:端口字符串的对应关系 每一条路由规则和server列表是一一对应的
     * @return
     * @throws RouteRuleParserException
     */
    public <M> RouteRule<M> parse(Object routeRuleConf, List<M> serviceAddresses)
                                                                                 throws RouteRuleParserException;

}
