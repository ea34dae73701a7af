/*
 * Answers one provider-side request. It looks up the published service's metadata in the data
 * store under NIOProviderServer's component name and resolves the method from the interface name
 * and the argument signatures. It then invokes that method by reflection on the stored target. The
 * method's result, or the exception the method itself threw, becomes the app response. A missing
 * service or any other failure sets only the error message. setDataStoreService must be called
 * before handleRequest.
 */
package com.taobao.hsfunit.rpc.tbremoting.provider;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsfunit.configuration.service.ConfigurationService;
import com.taobao.hsfunit.datastore.service.DataStoreService;
import com.taobao.hsfunit.log.LoggerInit;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Runs a request on the published service's target. What the method throws is the app response;
 * an unknown service or method, or a failed call, is an error response.
 */
public class ProviderProcessor {
    private static final Log LOGGER = LoggerInit.LOGGER;
    /**
     * Class.forName cannot load a primitive from its name, so names like "int" or "boolean" are
     * mapped here to their Class objects; void has no entry.
     */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

    static {
        for (Class<?> type : new Class<?>[] {byte.class, short.class, int.class, long.class, char.class,
                float.class, double.class, boolean.class}) {
            PRIMITIVES.put(type.getName(), type);
        }
    }

    private ConfigurationService configService;
    private DataStoreService dataStoreService;

    public void setConfigService(ConfigurationService configService) {
        this.configService = configService;
    }

    public void setDataStoreService(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    public HSFResponse handleRequest(HSFRequest request) {
        HSFResponse response = new HSFResponse();
        String serviceName = request.getTargetServiceUniqueName();
        ServiceMetadata metadata = dataStoreService.get(NIOProviderServer.COMPONENT_NAME, serviceName);
        if (null == metadata) {
            response.setErrorMsg("HSF服务端未找到服务[" + serviceName + "]");
            return response;
        }
        try {
            String[] sigs = request.getMethodArgSigs();
            Class<?>[] types = new Class<?>[sigs.length];
            for (int i = 0; i < sigs.length; i++) {
                // Example: signatures {"java.lang.String", "int"} give {String.class, int.class},
                // which match echo(String, int).
                types[i] = PRIMITIVES.containsKey(sigs[i]) ? PRIMITIVES.get(sigs[i]) : Class.forName(sigs[i]);
            }
            // getMethod searches the interface named in the metadata, not the target's class, and
            // needs exact parameter types, so an "java.lang.Integer" signature does not match an
            // int parameter.
            Method method = Class.forName(metadata.getInterfaceName()).getMethod(request.getMethodName(), types);
            response.setAppResponse(method.invoke(metadata.getTarget(), request.getMethodArgs()));
        } catch (InvocationTargetException e) {
            // The wrapped cause is what the service method threw; it is returned as the app
            // response, not as an error message.
            response.setAppResponse(e.getCause());
        } catch (Exception e) {
            // Covers unloadable classes, a missing method and argument mismatches; each is logged
            // and reported with the exception's text.
            LOGGER.error("HSF服务端调用服务[" + serviceName + "]的方法[" + request.getMethodName() + "]失败", e);
            response.setErrorMsg("HSF服务端调用服务[" + serviceName + "]的方法[" + request.getMethodName() + "]失败：" + e);
        }
        return response;
    }
}
