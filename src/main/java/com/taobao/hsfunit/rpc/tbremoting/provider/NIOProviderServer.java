/*
 * Records each published service in the data store under its unique name and, on the first
 * publish, starts a remoting server on the configured port. Incoming requests are cast to
 * HSFRequest and passed to the processor, which produces the HSFResponse. publishService is
 * synchronized, so concurrent publishes cannot start the server twice.
 */
package com.taobao.hsfunit.rpc.tbremoting.provider;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsfunit.configuration.service.ConfigurationService;
import com.taobao.hsfunit.datastore.service.DataStoreService;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.log.LoggerInit;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.tbremoting.service.ProviderServer;
import com.taobao.remoting.server.RemotingServer;
import com.taobao.remoting.server.RequestProcessor;

import java.io.IOException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

/**
 * Keeps the published services in the data store and serves them on the HSF server port, which it
 * opens when the first service is published.
 */
public class NIOProviderServer implements ProviderServer {
    private static final Log LOGGER = LoggerInit.LOGGER;
    /**
     * Data store module of the published services, keyed by unique name.
     */
    static final String COMPONENT_NAME = "_$_PROVIDER#";

    private ConfigurationService configService;
    private DataStoreService dataStoreService;
    private ProviderProcessor processor;
    private boolean started = false;

    public void setConfigService(ConfigurationService configService) {
        this.configService = configService;
    }

    public void setDataStoreService(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    public void setProcessor(ProviderProcessor processor) {
        this.processor = processor;
    }

    public synchronized void publishService(ServiceMetadata metadata) throws HSFException {
        // Stored before the server starts, so a failed start still leaves the service recorded;
        // publishing again with the same unique name replaces the earlier metadata.
        dataStoreService.put(COMPONENT_NAME, metadata.getUniqueName(), metadata);
        if (!started) {
            startServer();
            // Set only after a successful start; a thrown HSFException leaves it false, so the
            // next publish tries again.
            started = true;
        }
    }

    public HSFResponse handleRequest(HSFRequest request) {
        return processor.handleRequest(request);
    }

    private void startServer() throws HSFException {
        int port = configService.getHSFServerPort();
        // A SynchronousQueue holds no tasks, so once all max-pool threads are busy, a new request
        // is refused by the executor's default abort policy instead of waiting; idle threads above
        // the minimum end after 60 seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(configService.getHSFServerMinPoolSize(),
                configService.getHSFServerMaxPoolSize(), 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "HSFBizProcessor");
                        // Daemon threads do not on their own keep the JVM running.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        RemotingServer server = new RemotingServer(port, executor, new RequestProcessor() {
            public Object process(Object request) {
                // Any request object that is not an HSFRequest throws ClassCastException here.
                return handleRequest((HSFRequest) request);
            }
        });
        try {
            server.start();
        } catch (IOException e) {
            throw new HSFException("HSF服务端启动失败", "端口为：" + port, e);
        }
        LOGGER.warn("HSF服务端已在端口[" + port + "]启动");
    }
}
