package com.taobao.hsfunit.route.service;

import java.util.List;

/**
 * 实现地址转换的接口
 * 
 */
public interface AddressService {
    /**
     * 配置配置文件里的服务地址
     * 
     * @param serviceUniqueName
     * @param serviceAddresses
     */
    public void setServiceAddresses(String serviceUniqueName,
                                    List<String> serviceAddresses);

    /**
     * 根据服务和入参得到地址串
     * 
     * @param serviceUniqueName
     * @param methodName
     * @param paramSigs
     * @param methodArgs
     * @return
     */
    public String getServiceAddress(String serviceUniqueName,
                                    String methodName, String[] paramSigs,
                                    Object[] methodArgs);

    /**
     * 传入一条路由规则
     * 
     * @param serviceUniqueName
     * @param configuration
     */
    public void setServiceRouteRule(String serviceUniqueName,
                                    Object configuration);

}
