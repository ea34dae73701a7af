package com.taobao.hsfunit.model.metadata;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Describes one service, for its provider or its consumer: the interface, version and group, the
 * provider's target object, the methods called asynchronously and per-method settings.
 */
public class ServiceMetadata {
    private String interfaceName;
    private String version;
    private String group = "HSF";
    private Object target;
    private Properties serviceProperties = new Properties();
    private Map<String, AsyncallMethod> asyncallMethods = new HashMap<String, AsyncallMethod>();
    private Map<String, MethodSpecial> methodSpecials = new HashMap<String, MethodSpecial>();
    private ThreadLocal<Object> invokeContext = new ThreadLocal<Object>();
    private boolean supportAsyn;
    private boolean reliableCallback;
    private Object callbackHandler;
    private String callbackMethodSuffix = "_callback";

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * For example, interface "Foo" with version "1.0.0" gives "Foo:1.0.0".
     */
    public String getUniqueName() {
        return interfaceName + ":" + version;
    }

    /**
     * The provider's object that serves the calls.
     */
    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    /**
     * A consumer's fixed "target" address; a provider's client timeout and serialize type.
     */
    public Properties getServiceProperties() {
        return serviceProperties;
    }

    public void addAsyncallMethod(AsyncallMethod asyncallMethod) {
        asyncallMethods.put(asyncallMethod.getName(), asyncallMethod);
    }

    public AsyncallMethod getAsyncallMethod(String methodName) {
        return asyncallMethods.get(methodName);
    }

    public void addMethodSpecial(MethodSpecial methodSpecial) {
        methodSpecials.put(methodSpecial.getMethodName(), methodSpecial);
    }

    public MethodSpecial getMethodSpecial(String methodName) {
        return methodSpecials.get(methodName);
    }

    /**
     * The context a caller sets before a reliable call; it comes back to the callback handler.
     */
    public ThreadLocal<Object> getInvokeContext() {
        return invokeContext;
    }

    /**
     * True when the provider accepts reliable calls.
     */
    public boolean isSupportAsyn() {
        return supportAsyn;
    }

    public void setSupportAsyn(boolean supportAsyn) {
        this.supportAsyn = supportAsyn;
    }

    public boolean isReliableCallback() {
        return reliableCallback;
    }

    public void setReliableCallback(boolean reliableCallback) {
        this.reliableCallback = reliableCallback;
    }

    public Object getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(Object callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public String getCallbackMethodSuffix() {
        return callbackMethodSuffix;
    }

    public void setCallbackMethodSuffix(String callbackMethodSuffix) {
        this.callbackMethodSuffix = callbackMethodSuffix;
    }

    /**
     * True when some asyncall method is of the reliable type.
     */
    public boolean isExistReliableCall() {
        for (AsyncallMethod asyncallMethod : asyncallMethods.values()) {
            if ("reliable".equals(asyncallMethod.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A method called in one of the types FUTURE, CALLBACK, ONEWAY or reliable.
     */
    public static class AsyncallMethod {
        private String name;
        private String type;
        private Object callbackInstance;
        private Method method;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * The HSFResponseCallback of a CALLBACK method.
         */
        public Object getCallbackInstance() {
            return callbackInstance;
        }

        public void setCallbackInstance(Object callbackInstance) {
            this.callbackInstance = callbackInstance;
        }

        /**
         * The interface's method of this name, filled in when the service is consumed.
         */
        public Method getMethod() {
            return method;
        }

        public void setMethod(Method method) {
            this.method = method;
        }
    }

    /**
     * Settings of one method.
     */
    public static class MethodSpecial {
        private String methodName;
        private long clientTimeout;

        public String getMethodName() {
            return methodName;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public long getClientTimeout() {
            return clientTimeout;
        }

        public void setClientTimeout(long clientTimeout) {
            this.clientTimeout = clientTimeout;
        }
    }
}
