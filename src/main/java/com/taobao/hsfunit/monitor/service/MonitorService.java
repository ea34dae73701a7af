/*
 * Accepts entries of type, name, group and optional version with runtime and CPU time, or only a
 * service name and group.
 */
package com.taobao.hsfunit.monitor.service;

public interface MonitorService {
    void add(String type, String name, String group, String version, long runtime, long cpuTime);

    void add(String type, String name, String group, long runtime, long cpuTime);

    void add(String serviceName, String group);

}
