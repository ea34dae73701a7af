/*
 * Builds the HSF runtime by hand. start() creates the serializer, invoke components, routing,
 * configuration, data store, address, metadata, provider, process and protocol components, wires
 * them through setters, and publishes the finished template component through
 * RPCProtocolTemplateServiceHolder. getInstance() lazily creates one shared container. A static
 * flag makes the wiring run once, while the metadata component is kept on the instance for
 * getMetadataService.
 */
package com.taobao.hsfunit.app.spring.util;

import com.taobao.hsfunit.configuration.component.ConfigurationComponent;
import com.taobao.hsfunit.configuration.service.ConfigurationService;
import com.taobao.hsfunit.datastore.component.ThreadNotSafeDataStoreComponent;
import com.taobao.hsfunit.datastore.service.DataStoreService;
import com.taobao.hsfunit.model.metadata.component.MetadataComponent;
import com.taobao.hsfunit.process.component.ProcessComponent;
import com.taobao.hsfunit.route.component.AddressComponent;
import com.taobao.hsfunit.route.component.MethodNameRouteRuleParser;
import com.taobao.hsfunit.route.component.RandomRouteComponent;
import com.taobao.hsfunit.route.service.RouteService;
import com.taobao.hsfunit.rpc.common.RPCProtocolTemplateComponent;
import com.taobao.hsfunit.rpc.service.holder.RPCProtocolTemplateServiceHolder;
import com.taobao.hsfunit.rpc.tbremoting.TBRemotingRPCProtocolComponent;
import com.taobao.hsfunit.rpc.tbremoting.provider.NIOProviderServer;
import com.taobao.hsfunit.rpc.tbremoting.provider.ProviderProcessor;
import com.taobao.hsfunit.rpc.tbremoting.serialize.HSFRequestSerialization;
import com.taobao.hsfunit.tbremoting.invoke.component.CallbackInvokeComponent;
import com.taobao.hsfunit.tbremoting.invoke.component.FutureInvokeComponent;
import com.taobao.hsfunit.tbremoting.invoke.component.OnewayInvokeComponent;
import com.taobao.hsfunit.tbremoting.invoke.component.ReliableInvokeComponent;
import com.taobao.hsfunit.tbremoting.invoke.component.SupportReliableRPCProcessHookComponent;
import com.taobao.hsfunit.tbremoting.invoke.component.SyncInvokeComponent;

public class HSFContainer {
	/**
	 * Created on the first getInstance call; because getInstance is synchronized, racing threads
	 * still end up with one instance.
	 */
	private static HSFContainer hsfContainer = null;

	public static synchronized HSFContainer getInstance() {
		if (null == hsfContainer) {
			hsfContainer = new HSFContainer();
		}
		return hsfContainer;
	}

	/**
	 * 
	 * HSF的启动逻辑，按顺序手工构建并注入各组件，只执行一次
	 * 
	 */
	public synchronized void start() {
		// Checked and set under this instance's lock; because the flag is static, once any
		// instance finishes start, later calls on any instance return without building anything.
		if (!isInited) {
			// 构建序列化器
			HSFRequestSerialization hsfRequestSerialization = new HSFRequestSerialization();

			// 以下invokecomponent对象，放入注册器中
			CallbackInvokeComponent callbackInvokeComponent = new CallbackInvokeComponent();
			// These invoke components are only created here and are handed to the protocol
			// component near the end of the wiring.
			FutureInvokeComponent futureInvokeComponent = new FutureInvokeComponent();
			OnewayInvokeComponent onewayInvokeComponent = new OnewayInvokeComponent();
			SyncInvokeComponent syncInvokeComponent = new SyncInvokeComponent();

			// 构建路由服务
			RouteService randomRouteComponent = new RandomRouteComponent();

			// 创建配置服务
			ConfigurationService configurationService = new ConfigurationComponent();

			// 创建数据服务
			DataStoreService dataStoreService = new ThreadNotSafeDataStoreComponent();

			// 构建配置路由规则解析器
			MethodNameRouteRuleParser methodNameRouteRuleParser = new MethodNameRouteRuleParser();

			// 创建地址服务
			AddressComponent addressService = new AddressComponent();
			// The same dataStoreService object goes to the address, provider, hook, process,
			// reliable-invoke and protocol components, so all of them share one store.
			addressService.setDataStoreService(dataStoreService);
			addressService.setRouteRuleParser(methodNameRouteRuleParser);
			addressService.setRouteService(randomRouteComponent);

			// 构建元信息服务
			metadataService = new MetadataComponent();
			// Assigned to the field rather than a local, so getMetadataService returns it after
			// start; the one configurationService is likewise shared with the provider, process,
			// protocol and template components.
			metadataService.setConfigService(configurationService);
			metadataService.setAddressService(addressService);

			// 构建提供者处理器
			ProviderProcessor providerProcessor = new ProviderProcessor();
			providerProcessor.setConfigService(configurationService);
			providerProcessor.setDataStoreService(dataStoreService);

			// 构建提供者容器
			NIOProviderServer nioProviderServer = new NIOProviderServer();
			nioProviderServer.setConfigService(configurationService);
			nioProviderServer.setDataStoreService(dataStoreService);
			// This server receives the processor built just above and is later given to both the
			// reliable hook and the protocol component, which therefore share it.
			nioProviderServer.setProcessor(providerProcessor);

			// 创建可靠RPC钩子
			SupportReliableRPCProcessHookComponent reliableHookComponent = new SupportReliableRPCProcessHookComponent();
			reliableHookComponent.setDataStoreService(dataStoreService);
			reliableHookComponent.setProviderServer(nioProviderServer);

			// 创建处理服务
			ProcessComponent processService = new ProcessComponent();
			processService.setConfigService(configurationService);
			processService.setDataStoreService(dataStoreService);
			processService.setMetadataService(metadataService);
			// The reliable-RPC hook built above becomes the process hook, linking call processing
			// to the shared provider server.
			processService.setProcessHookService(reliableHookComponent);

			// 创建HSF服务管理器服务组件
			HSFServiceHolderComponent hsfServiceHolderComponent = new HSFServiceHolderComponent();
			hsfServiceHolderComponent.setProcessService(processService);
			hsfServiceHolderComponent.setMetadataService(metadataService);

			// 创建可靠调用组件
			ReliableInvokeComponent reliableInvokeComponent = new ReliableInvokeComponent();
			reliableInvokeComponent.setDataStoreService(dataStoreService);

			// 构建HSF RPC协议的组件
			TBRemotingRPCProtocolComponent tbRemotingRpcProtocolComponent = new TBRemotingRPCProtocolComponent();
			tbRemotingRpcProtocolComponent.setConfigService(configurationService);
			tbRemotingRpcProtocolComponent.setDataStoreService(dataStoreService);
			tbRemotingRpcProtocolComponent.setProviderServer(nioProviderServer);
			tbRemotingRpcProtocolComponent.setSerialization(hsfRequestSerialization);
			// Each invoke component built above, and then the reliable one, is passed to the same
			// setter in turn.
			tbRemotingRpcProtocolComponent.setInvokeService(callbackInvokeComponent);
			tbRemotingRpcProtocolComponent.setInvokeService(futureInvokeComponent);
			tbRemotingRpcProtocolComponent.setInvokeService(onewayInvokeComponent);
			tbRemotingRpcProtocolComponent.setInvokeService(syncInvokeComponent);
			tbRemotingRpcProtocolComponent.setInvokeService(reliableInvokeComponent);

			/**
			 * 添加应用层协议的模板组件
			 */
			RPCProtocolTemplateComponent rpcProtocolTemplateComponent = new RPCProtocolTemplateComponent();
			rpcProtocolTemplateComponent.setConfigService(configurationService);
			rpcProtocolTemplateComponent.setAddressService(addressService);
			// The template component sits on top of the address service and the protocol
			// component, the last layer of the wiring.
			rpcProtocolTemplateComponent.setRPCProtocolService(tbRemotingRpcProtocolComponent);

			// 注册HSF模板组件
			RPCProtocolTemplateServiceHolder.setService(rpcProtocolTemplateComponent);

			// Set only after the holder has the template component; if any earlier step throws,
			// the flag stays false and a later start() builds every component again from the
			// beginning.
			isInited = true;
		}
	}

	public MetadataComponent getMetadataService() {
		return metadataService;
	}

	/**
	 * Replaces the component that start() stored; once the static flag is set, start() will not
	 * overwrite it.
	 */
	public void setMetadataService(MetadataComponent metadataService) {
		this.metadataService = metadataService;
	}

	/**
	 * Static, so it is shared by every HSFContainer object, not only the one returned by
	 * getInstance.
	 */
	private static boolean isInited = false;

	/**
	 * Null until start() runs its wiring on this instance, or until setMetadataService is called.
	 */
	private MetadataComponent metadataService;
}
