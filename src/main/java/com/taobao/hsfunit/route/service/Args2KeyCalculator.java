package com.taobao.hsfunit.route.service;

/**
 * Reduces a method's argument array to a single key object.
 */
public interface Args2KeyCalculator {

    /**
     * 将一个参数列表映射为一个参数值计算的key
     * 
     * @param params
     * @return
     */
    public Object calculate(Object[] params);
}
