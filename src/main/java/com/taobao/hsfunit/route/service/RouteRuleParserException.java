package com.taobao.hsfunit.route.service;

/**
 * A routing rule that cannot be parsed.
 */
public class RouteRuleParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public RouteRuleParserException(String message) {
        super(message);
    }
}
