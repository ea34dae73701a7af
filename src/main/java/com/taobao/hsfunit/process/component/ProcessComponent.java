/*
 * Publishes and consumes services, each in a fixed order of steps. publish runs the pre-hook,
 * registers the provider for the "HSF" protocol through the RPC template service, publishes the
 * metadata and then runs the after-hook. consume runs the pre-hook, subscribes, loads the
 * interface by name, binds each asyncall entry to its Method and returns a JDK dynamic proxy. The
 * proxy sends every call to the RPC template with the same metadata object, so per-method settings
 * added to that metadata later still apply.
 */
package com.taobao.hsfunit.process.component;

import com.taobao.hsfunit.configuration.service.ConfigurationService;
import com.taobao.hsfunit.datastore.service.DataStoreService;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.model.metadata.service.MetadataService;
import com.taobao.hsfunit.process.service.ProcessHookService;
import com.taobao.hsfunit.rpc.service.holder.RPCProtocolTemplateServiceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Publishes a provider's service and builds a consumer's proxy, running the hooks around both.
 */
public class ProcessComponent {
    private static final String PROTOCOL = "HSF";

    private ConfigurationService configService;
    private DataStoreService dataStoreService;
    private MetadataService metadataService;
    private ProcessHookService processHookService;

    public void setConfigService(ConfigurationService configService) {
        this.configService = configService;
    }

    public void setDataStoreService(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    public void setMetadataService(MetadataService metadataService) {
        this.metadataService = metadataService;
    }

    public void setProcessHookService(ProcessHookService processHookService) {
        this.processHookService = processHookService;
    }

    /**
     * 发布服务：注册到服务端，再发布地址
     */
    public void publish(ServiceMetadata metadata) throws HSFException {
        // An exception from registering or publishing leaves the later steps unrun, so
        // afterPublish runs only when both succeed.
        processHookService.prePublish(metadata);
        RPCProtocolTemplateServiceHolder.getService().registerProvider(PROTOCOL, metadata);
        metadataService.publish(metadata);
        processHookService.afterPublish(metadata);
    }

    /**
     * 消费服务：订阅地址和路由规则，返回服务接口的代理
     */
    public Object consume(final ServiceMetadata metadata) throws HSFException {
        processHookService.preConsume(metadata);
        metadataService.subscriber(metadata);
        Class<?> interfaceClass;
        try {
            // Class.forName resolves the name with this class's loader, so the interface must be
            // visible to it, or consume throws an HSFException that keeps the cause.
            interfaceClass = Class.forName(metadata.getInterfaceName());
        } catch (ClassNotFoundException e) {
            throw new HSFException("未找到服务接口", metadata.getInterfaceName(), e);
        }
        // Matching is by name only: with overloaded methods, the asyncall entry ends up holding
        // whichever same-named Method getMethods returns last, and getMethods returns them in no
        // fixed order.
        for (Method method : interfaceClass.getMethods()) {
            ServiceMetadata.AsyncallMethod asyncallMethod = metadata.getAsyncallMethod(method.getName());
            if (null != asyncallMethod) {
                asyncallMethod.setMethod(method);
            }
        }
        Object proxy = Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[] {interfaceClass},
                new InvocationHandler() {
                    // Every call reaches here, including toString, equals and hashCode, because
                    // the handler does nothing locally and passes all of them to
                    // invokeWithMethodObject.
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return RPCProtocolTemplateServiceHolder.getService().invokeWithMethodObject(PROTOCOL,
                                metadata, method, args);
                    }
                });
        processHookService.afterConsume(metadata);
        return proxy;
    }
}
