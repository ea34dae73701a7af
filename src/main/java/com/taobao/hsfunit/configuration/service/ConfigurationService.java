package com.taobao.hsfunit.configuration.service;

/**
 * Settings shared by HSF components. MetadataComponent reads getHSFServerPort when it builds the
 * provider address it publishes. Set pool sizes, profilers and run mode through the matching
 * setters. The getters return whatever was last set.
 */
public interface ConfigurationService {
    static final int TEST = 0;
    static final int RELEASE = 1;

    /**
     * 取得HSFServer监听的端口
     * 
     * @return
     */
    public int getHSFServerPort();

    /**
     * 设置HSFServer线程池最小值
     * 
     * @param minPoolSize
     */
    public void setHSFServerMinPoolSize(int minPoolSize);

    /**
     * 取得HSFServer线程池最小值
     * 
     * @return
     */
    public int getHSFServerMinPoolSize();

    /**
     * 设置HSFServer线程池最大值
     * 
     * @param maxPoolSize
     */
    public void setHSFServerMaxPoolSize(int maxPoolSize);

    /**
     * 取得HSFServer线程池最大值
     * 
     * @return
     */
    public int getHSFServerMaxPoolSize();

    /**
     * 设置Consumer Profiler
     * 
     * @param profiler
     */
    public void setConsumerProfiler(int profiler);

    /**
     * 取得Consumer Profiler
     * 
     * @return
     */
    public int getConsumerProfiler();

    /**
     * 设置Provider Profiler
     * 
     * @param profiler
     */
    public void setProviderProfiler(int profiler);

    /**
     * 取得Provider Profiler
     * 
     * @return
     */
    public int getProviderProfiler();

    /**
     * 设置Run Mode
     * 
     * @param runmode
     */
    public void setRunmode(int runmode);

    /**
     * 取得Run mode
     * 
     * @return
     */
    public int getRunmode();

    boolean isLocalCallEnable();

    void setLocalCallEnable(boolean localCallEnable);
}
