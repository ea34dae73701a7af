/*
 * Runs a consumer-side remote call: two public entry points normalize the arguments, open a
 * Profiler entry and delegate to invoke0, which builds an HSFRequest, resolves a target address
 * and hands the call to the RPCProtocolService registered for the protocol name. Failures are
 * logged with the resolved address and argument values, then rethrown. In every case a finally
 * block classifies the outcome, works out a caller frame from the stack and reports count and
 * duration to each registered MonitorService. The resolved address is kept per thread in
 * targetURLCache so that error logging and timeout lookup see the address of the current call.
 */
package com.taobao.hsfunit.rpc.common;

import com.alibaba.common.lang.diagnostic.Profiler;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsfunit.configuration.service.ConfigurationService;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.exception.HSFTimeOutException;
import com.taobao.hsfunit.log.LoggerInit;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.monitor.service.MonitorService;
import com.taobao.hsfunit.route.service.AddressService;
import com.taobao.hsfunit.rpc.service.RPCProtocolService;
import com.taobao.hsfunit.rpc.service.RPCProtocolTemplateService;
import com.taobao.hsfunit.util.HSFServiceTargetUtil;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

public class RPCProtocolTemplateComponent implements
        RPCProtocolTemplateService {
    private static final Log LOGGER = LoggerInit.LOGGER;
    /**
     * Stack indexes into a trace taken inside an invoke method, used to pick a frame several calls
     * above it as the business caller; element 1 is the fallback.
     */
    private static final int CALLER_STEP = 6;
    private static final int CALLER_STEP_ALT = 4;

    /**
     * Upper bound on address-service lookups in invoke0 when no usable address is configured.
     */
    private static final int RETRY_TIMES = 3;
    private AddressService addressService = null;
    private ConfigurationService configService = null;
    /**
     * Per-thread so that concurrent calls do not see each other's address; invoke0 clears it at
     * the start of every call and sets it once the address is resolved.
     */
    private ThreadLocal<String> targetURLCache = new ThreadLocal<String>();

    /**
     * A plain list, so registering the same monitor twice makes it receive each event twice;
     * unregistering removes one occurrence.
     */
    private List<MonitorService> monitorServices = new ArrayList<MonitorService>();
    /**
     * Keyed by RPCProtocolService.getType(); registering a second service of the same type
     * replaces the first.
     */
    private Map<String, RPCProtocolService> rpcServices = new HashMap<String, RPCProtocolService>();

    public void setMonitorService(MonitorService monitorService) {
        this.monitorServices.add(monitorService);
    }

    public void unsetMonitorService(MonitorService monitorService) {
        this.monitorServices.remove(monitorService);
    }

    public void setAddressService(AddressService addressService) {
        this.addressService = addressService;
    }

    /**
     * Clears the field only if the given instance is the one held, so unbinding an old service
     * after a newer one was bound leaves the newer one in place.
     */
    public void unsetAddressService(AddressService addressService) {
        if (this.addressService == addressService) {
            this.addressService = null;
        }
    }

    public void setConfigService(ConfigurationService configService) {
        this.configService = configService;
    }

    public void unsetConfigService(ConfigurationService configService) {
        if (this.configService == configService) {
            this.configService = null;
        }
    }

    public void setRPCProtocolService(RPCProtocolService rpcService) {
        this.rpcServices.put(rpcService.getType(), rpcService);
    }

    public void unsetRPCProtocolService(RPCProtocolService rpcService) {
        // Two-argument Map.remove deletes the entry only while the key still maps to this same
        // instance.
        this.rpcServices.remove(rpcService.getType(), rpcService);
    }

    /**
     * Derives parameter signatures from the Method's parameter classes, then follows the same
     * profile, invoke, log and monitor path as invokeWithMethodInfos.
     */
    public Object invokeWithMethodObject(String protocol,
                                         ServiceMetadata consumerMetadata,
                                         Method method, Object[] args)
            throws HSFException, Exception {
        long beginTime = System.currentTimeMillis();
        String serviceName = consumerMetadata.getUniqueName();
        final String methodName = method.getName();
        // A null argument array becomes empty, so args.length and the later loops never need a
        // null check.
        args = null == args ? new Object[0] : args;
        // An existing Profiler entry means the caller is already profiling; this call then nests a
        // sub-entry and releases it, otherwise it starts its own profile and resets it at the end.
        boolean isBizStartProfile = null != Profiler.getEntry();

        String enterMsg = MessageFormat.format(
                "调用HSF服务：{0} 调用的方法为：{1} 参数个数为：{2}", serviceName, methodName,
                args.length);
        Throwable exception = null;
        try {
            if (isBizStartProfile) {
                Profiler.enter(enterMsg);
            } else {
                Profiler.start(enterMsg);
            }
            return invoke0(protocol, consumerMetadata, method.getName(),
                    createParamSignature(method.getParameterTypes()), args);
        } catch (Exception t) {
            StringBuilder errBuilder = new StringBuilder("基于(").append(protocol)
                    .append(")RPC协议调用服务[");
            errBuilder.append(serviceName);
            errBuilder.append("]的[");
            errBuilder.append(method.getName());
            errBuilder.append("]方法时出现错误：\n");
            // 输出依赖服务的地址
            if (targetURLCache.get() != null) {
                errBuilder.append("所调用的服务目标地址为：[");
                errBuilder.append(targetURLCache.get());
                errBuilder.append("]\n");
            }
            errBuilder.append("参数信息为：[");
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    errBuilder.append(args[i]);
                    errBuilder.append(",");
                }
            }
            errBuilder.append("]");

            // Timeouts are logged without a stack trace but with the elapsed time; all other
            // failures include the exception.
            if (t instanceof HSFTimeOutException) {
                long duration = System.currentTimeMillis() - beginTime;
                LOGGER.error(errBuilder.toString()
                        + "，错误原因为超时，请查看服务器端的执行日志是否也超时，执行时间为："
                        + duration + "毫秒。");
            } else {
                LOGGER.error(errBuilder.toString(), t);
            }
            // Recorded so the finally block can classify the outcome before the exception
            // propagates.
            exception = t;
            throw t;
        } finally {
            long duration = System.currentTimeMillis() - beginTime;
            // Element 0 of a trace created here is this method and element 1 its direct caller.
            StackTraceElement[] traceEles = new Exception().getStackTrace();
            String bizCaller = null;
            try {
                // With a deep enough stack the frame at index 6 is used; if that index is past the
                // end, the resulting exception falls to the catch, which uses element 1.
                if (traceEles.length > 5) {
                    StackTraceElement traceEle = traceEles[CALLER_STEP];
                    bizCaller = traceEle.getClassName() + "@"
                            + traceEle.getMethodName() + "@"
                            + traceEle.getLineNumber();
                } else {
                    StackTraceElement traceEle = traceEles[CALLER_STEP_ALT];
                    bizCaller = traceEle.getClassName() + "@"
                            + traceEle.getMethodName() + "@"
                            + traceEle.getLineNumber();
                }
            } catch (Exception e) {
                StackTraceElement traceEle = traceEles[1];
                bizCaller = traceEle.getClassName() + "@"
                        + traceEle.getMethodName() + "@"
                        + traceEle.getLineNumber();
            }
            addMonitorLog(bizCaller, consumerMetadata, method.getName(),
                    exception, duration);
            // Must mirror the choice made before the call: release pairs with enter, reset pairs
            // with start.
            if (isBizStartProfile) {
                Profiler.release();
            } else {
                Profiler.reset();
            }
        }
    }

    /**
     * Takes method name and parameter type names as strings, for callers without a Method object;
     * otherwise identical to invokeWithMethodObject.
     */
    public Object invokeWithMethodInfos(String protocol,
                                        ServiceMetadata metadata,
                                        String methodName,
                                        String[] parameterTypes, Object[] args)
            throws HSFException, Exception {
        long beginTime = System.currentTimeMillis();
        String serviceName = metadata.getUniqueName();

        args = null == args ? new Object[0] : args;
        boolean isBizStartProfile = null != Profiler.getEntry();

        String enterMsg = MessageFormat.format(
                "调用HSF服务：{0} 调用的方法为：{1} 参数个数为：{2}", serviceName, methodName,
                args.length);
        Throwable exception = null;
        try {
            if (isBizStartProfile) {
                Profiler.enter(enterMsg);
            } else {
                Profiler.start(enterMsg);
            }
            return invoke0(protocol, metadata, methodName, parameterTypes, args);
        } catch (final Exception t) {
            StringBuilder errBuilder = new StringBuilder("基于(").append(protocol)
                    .append(")RPC协议调用服务[");
            errBuilder.append(serviceName);
            errBuilder.append("]的[");
            errBuilder.append(methodName);
            errBuilder.append("]方法时出现错误：\n");
            // 输出依赖服务的地址
            if (targetURLCache.get() != null) {
                errBuilder.append("所调用的服务目标地址为：[");
                errBuilder.append(targetURLCache.get());
                errBuilder.append("]\n");
            }
            errBuilder.append("参数信息为：[");
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    errBuilder.append(args[i]);
                    errBuilder.append(",");
                }
            }
            errBuilder.append("]");

            if (t instanceof HSFTimeOutException) {
                long duration = System.currentTimeMillis() - beginTime;
                LOGGER.error(errBuilder.toString()
                        + "，错误原因为超时，请查看服务器端的执行日志是否也超时，执行时间为："
                        + duration + "毫秒。");
            } else {
                LOGGER.error(errBuilder.toString(), t);
            }
            exception = t;
            throw t;
        } finally {
            long duration = System.currentTimeMillis() - beginTime;
            StackTraceElement[] traceEles = new Exception().getStackTrace();
            String bizCaller = null;
            try {
                if (traceEles.length > 5) {
                    StackTraceElement traceEle = traceEles[CALLER_STEP];
                    bizCaller = traceEle.getClassName() + "@"
                            + traceEle.getMethodName() + "@"
                            + traceEle.getLineNumber();
                } else {
                    StackTraceElement traceEle = traceEles[CALLER_STEP_ALT];
                    bizCaller = traceEle.getClassName() + "@"
                            + traceEle.getMethodName() + "@"
                            + traceEle.getLineNumber();
                }
            } catch (Exception e) {
                StackTraceElement traceEle = traceEles[1];
                bizCaller = traceEle.getClassName() + "@"
                        + traceEle.getMethodName() + "@"
                        + traceEle.getLineNumber();
            }
            addMonitorLog(bizCaller, metadata, methodName, exception, duration);
            if (isBizStartProfile) {
                Profiler.release();
            } else {
                Profiler.reset();
            }
        }
    }

    /**
     * These three methods forward to the protocol's registered service, looked up by name on each
     * call.
     */
    public boolean isNeedTarget(String protocol, ServiceMetadata metadata,
                                HSFRequest request) {
        return rpcServices.get(protocol).isNeedTarget(metadata, request);
    }

    public void registerProvider(String protocol, ServiceMetadata metadata)
            throws HSFException {
        rpcServices.get(protocol).registerProvider(metadata);
    }

    public boolean validTarget(String protocol, String targetURL) {
        return rpcServices.get(protocol).validTarget(targetURL);
    }

    /**
     * 调用RPC远程服务的核心方法
     * 
     * @param protocol
     * @param metadata
     * @param methodName
     * @param paramTypeStrs
     * @param args
     * @return
     * @throws HSFException
     * @throws Exception
     */
    private Object invoke0(String protocol, ServiceMetadata metadata,
                           String methodName, String[] paramTypeStrs,
                           Object[] args) throws HSFException, Exception {

        // Looked up by protocol name; isNeedTarget, validTarget and invoke below all go to this
        // one instance.
        RPCProtocolService rpcService = rpcServices.get(protocol);

        // 1.构造调用参数
        String serviceName = metadata.getUniqueName();
        HSFRequest request = new HSFRequest();
        request.setTargetServiceUniqueName(serviceName);
        request.setMethodName(methodName);
        request.setMethodArgSigs(paramTypeStrs);
        request.setMethodArgs(args);

        // 2.根据参数获取目标服务的目标地址
        String targetURL = null;
        // Clears any address left by an earlier call on this thread, so a failure before
        // resolution is not logged with a stale address.
        targetURLCache.set(targetURL);
        // When the protocol needs no target, targetURL stays null and is passed to invoke as null.
        if (rpcService.isNeedTarget(metadata, request)) {
            // 优先获取服务配置里的目标地址
            targetURL = metadata.getServiceProperties().getProperty(
                    "target");
            // A non-blank "target" property skips the loop entirely and is not checked with
            // validTarget. Otherwise, for example, if the first lookup returns an address that
            // fails validTarget and the second a valid one, targetURL is non-blank after two
            // passes and the loop stops; three invalid results leave it null.
            for (int i = 0; isBlank(targetURL) && i < RETRY_TIMES; i++) {
                if (null == addressService) {
                    throw new HSFException("地址路由服务暂时不可用！");
                }
                targetURL = addressService.getServiceAddress(serviceName,
                        methodName, paramTypeStrs, args);
                // 判断地址是否合法
                if (!rpcService.validTarget(targetURL)) {
                    // 地址不合法，置为null，进入下一轮循环继续获取
                    targetURL = null;
                }
            }
            // Reached after three failed lookups or when every result was blank.
            if (isBlank(targetURL)) {
                throw new HSFException("未找到需要调用的服务的目标地址", "需要调用的目标服务为："
                        + serviceName);
            }
        }
        // Set before invoking so that the catch blocks and getTimeout can read the resolved
        // address.
        targetURLCache.set(targetURL);
        // 3.委托具体的协议执行服务调用的过程
        Object appResponse = rpcService.invoke(request, metadata,
                targetURL);
        // 4.检查异常，如果是异常，则通过客户端抛出
        checkAppRespForException(appResponse);
        return appResponse;
    }

    /**
     * 判断一个字符串是否为空(null 或去掉首尾空白后为"")
     * 
     * @param string
     * @return
     */
    private boolean isBlank(String string) {
        return string == null || "".equals(string.trim());
    }

    /**
     * 根据参数类型数组，创建对应的方法参数签名数组
     * 
     * @param args
     * @return
     */
    private String[] createParamSignature(Class<?>[] args) {
        // Null and empty input both yield an empty array, matching the empty args array used
        // elsewhere.
        if (args == null || args.length == 0) {
            return new String[0];
        }
        String[] paramSig = new String[args.length];
        for (int x = 0; x < args.length; x++) {
            // Class.getName gives binary names, for example "int", "java.lang.String" or
            // "[Ljava.lang.String;" for a String array.
            paramSig[x] = args[x].getName();
        }
        return paramSig;
    }

    /**
     * 用户逻辑如果返回了异常类，主动抛出去
     * 
     * @param appResp
     * @throws Exception
     */
    private void checkAppRespForException(Object appResp) throws Exception {
        // A provider result that is itself an Exception is thrown here instead of returned, so the
        // public methods log it and count it as a failure.
        if (appResp instanceof Exception) {
            throw (Exception) appResp;
        }
    }

    /**
     * 添加监控日志点
     * 
     * @param bizCaller
     * @param metadata
     * @param methodName
     * @param exception
     * @param durationMS
     */
    private void addMonitorLog(String bizCaller, ServiceMetadata metadata,
                               String methodName, Throwable exception,
                               long durationMS) {

        String statAppName = null;
        // Outcome categories: no exception is a normal call; any exception not an HSFException
        // counts as a business exception; an HSFException whose cause is an HSFTimeOutException is
        // a timeout; any other HSFException is a framework exception.
        if (null == exception) {
            statAppName = "HSF-Consumer";
        } else if (!(exception instanceof HSFException)) {
            statAppName = "HSF-Consumer-BizException";
        } else {
            if (null != exception.getCause()
                    && exception.getCause() instanceof HSFTimeOutException) {
                // A call counts as a huge timeout when it ran more than one and a half times its
                // timeout; with a 3000 ms timeout, 4600 ms is huge (above 4500) while 4000 ms is
                // an ordinary timeout.
                if (durationMS > 1.5 * getTimeout(metadata, methodName)) {
                    statAppName = "HSF-Consumer-HugeTimeout";
                } else {
                    statAppName = "HSF-Consumer-Timeout";
                }
            } else {
                statAppName = "HSF-Consumer-Exception";
            }
        }

        // Each monitor gets one event of count 1 with the duration, keyed by category, service,
        // method and caller frame.
        for (MonitorService monitorService : this.monitorServices) {
            monitorService.add(statAppName, metadata.getUniqueName(),
                    methodName, bizCaller, 1L, durationMS);
        }
    }

    /**
     * A per-method client timeout from the metadata wins; otherwise the "_TIMEOUT" property is
     * read from the current thread's resolved target address, so this relies on invoke0 having set
     * targetURLCache during the same call.
     */
    private long getTimeout(ServiceMetadata metadata, String methodName) {
        if (metadata.getMethodSpecial(methodName) != null) {
            return metadata.getMethodSpecial(methodName)
                    .getClientTimeout();
        }
        Properties prop = HSFServiceTargetUtil
                .getTargetProperties(targetURLCache.get());
        // Long.valueOf throws NumberFormatException if the property is absent or not numeric.
        return Long.valueOf(prop.getProperty("_TIMEOUT"));
    }
}
