/*
 * Holds shared constants: client setting keys, serialization names with byte codes, and two
 * integer profiler values; as interface fields they are implicitly public, static and final.
 */
package com.taobao.hsfunit.util;

/**
 * 描述： 常量类
 */
public interface HSFConstants {

    String APPTYPE_FORREMOTING = "_HSF";

    //hsf客户端调用参数
    String CLIENTTIMEOUT_KEY = "CLIENTTIMEOUT";
    String CLIENTIDLETIMEOUT_KEY = "CLIENTIDLETIMEOUT";
    String CLIENTMAXCONNECTION_KEY = "CLIENTMAXCONNECTION";
    String CLIENTMINCONNECTION_KEY = "CLIENTMINCONNECTION";
    String CLIENTRETRYCONNECTIONTIMES_KEY = "CLIENTRETRYCONNECTIONTIMES";
    String CLIENTRETRYCONNECTIONTIMEOUT_KEY = "CLIENTRETRYCONNECTIONTIMEOUT";

    int CONSUMER_PROFILER = 3000;
    int PROVIDER_PROFILER = 2500;
    String SERIALZETYPE_KEY = "SERIALZETYPE";
    String HESSIAN_SERIALIZE = "hessian";
    String HESSIAN2_SERIALIZE = "hessian2";
    String JAVA_SERIALIZE = "java";

    /**
     * Only hessian and java get byte codes here; hessian2 has none.
     */
    byte HESSIAN_BYTE = 1;
    byte JAVA_BYTE = 2;
}
