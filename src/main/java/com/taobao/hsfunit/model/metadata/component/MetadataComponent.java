/*
 * Announces services and watches for them through the config client's publisher and subscriber
 * registrars. publish registers this host's target string, built from the configured server port,
 * under the service's unique name and group. subscriber attaches two observers to each service.
 * One feeds the provider address list into the AddressService, and the other feeds the routing
 * rule, read under the name plus a fixed suffix in the default group. Each observer records its
 * data's arrival in a shared flag map that callers read through getFlag.
 */
package com.taobao.hsfunit.model.metadata.component;

import com.taobao.config.client.Publisher;
import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.client.PublisherRegistration;
import com.taobao.config.client.Subscriber;
import com.taobao.config.client.SubscriberDataObserver;
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.config.client.SubscriberRegistration;
import com.taobao.hsfunit.configuration.service.ConfigurationService;
import com.taobao.hsfunit.log.LoggerInit;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.model.metadata.service.MetadataService;
import com.taobao.hsfunit.route.service.AddressService;
import com.taobao.hsfunit.util.HSFServiceTargetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

public class MetadataComponent implements MetadataService {
    private static Log LOGGER = LoggerInit.LOGGER;
    private static final String PUBLISHER_PREFIX = "HSFProvider-";
    private static final String SUBSCRIBER_PREFIX = "HSFSubscriber-";
    private static final String ROUTE_RULE_SUFFIX = ".ROUTING.RULE";
    private static final String DEFAULT_GROUP = "HSF";
    /**
     * Injected through setAddressService; the observers use it, so it must be set before any data
     * arrives.
     */
    private AddressService addressService;
    private ConfigurationService configService;

    public void setAddressService(AddressService addressService) {
        this.addressService = addressService;
    }

    /**
     * Clears the field only when the same instance is passed, so unsetting an old reference does
     * not drop a newer one.
     */
    public void unsetAddressService(AddressService addressService) {
        if (this.addressService == addressService) {
            this.addressService = null;
        }
    }

    public void setConfigService(ConfigurationService configService) {
        this.configService = configService;
    }

    /**
     * Uses the same identity check as unsetAddressService.
     */
    public void unsetConfigService(ConfigurationService configService) {
        if (this.configService == configService) {
            this.configService = null;
        }
    }

    /**
     * Registers a new publisher on every call and pushes one target string.
     */
    @Override
    public void publish(ServiceMetadata metadata) {
        String serviceName = metadata.getUniqueName();
        // configService must be set or this throws NullPointerException; the target combines the
        // server port with the metadata.
        String serviceData = HSFServiceTargetUtil.getTarget(configService.getHSFServerPort(), metadata);
        String dataId = serviceName;
        String publisherId = PUBLISHER_PREFIX + serviceName;
        // For a unique name X, the publisher id is HSFProvider-X and the data id is plain X, which
        // is the key the subscriber side listens on.
        PublisherRegistration<String> registration = new PublisherRegistration<String>(publisherId, dataId);
        // The group is set even when it is null, unlike subscriber, which skips a null group.
        registration.setGroup(metadata.getGroup());
        Publisher<String> publisher = PublisherRegistrar.register(registration);
        publisher.publish(serviceData);
    }

    /**
     * Registers two subscribers for each call: one for the address list and one for the routing
     * rule.
     */
    @Override
    public void subscriber(ServiceMetadata metadata) {
        String serviceName = metadata.getUniqueName();
        String subscriberId = SUBSCRIBER_PREFIX + serviceName;
        SubscriberRegistration registration = new SubscriberRegistration(subscriberId, serviceName);
        // A null group leaves the registration's default group in place.
        if (null != metadata.getGroup()) {
            registration.setGroup(metadata.getGroup());
        }
        Subscriber subscriber = SubscriberRegistrar.register(registration);
        subscriber.setDataObserver(new SubscriberDataObserver() {

            // Runs each time the address list for dataId is delivered; dataId is the service's
            // unique name.
            @SuppressWarnings("unchecked")
            public void handleData(String dataId, List datas) {
                StringBuilder sb = new StringBuilder();
                sb.append("服务名[").append(dataId);
                sb.append("]可调用的目标地址列表为:").append("\n");
                // A null list is logged with no entries and is passed on below as an empty list.
                if (null != datas) {
                    for (Object provider : datas) {
                        // Each entry is cast to String, so a non-String entry throws
                        // ClassCastException before anything is stored.
                        sb.append("  >>> ").append((String) provider).append("\n");
                    }
                }
                LOGGER.warn(sb.toString());

                List<String> urls = new ArrayList<String>();
                if (null != datas) {
                    for (Object serviceUrl : datas) {
                        urls.add((String) serviceUrl);
                    }
                }
                // The whole list replaces the addresses for this service; addressService must be
                // set or this throws NullPointerException.
                addressService.setServiceAddresses(dataId, urls);
                // Keyed by the bare unique name, so getFlag(name) becomes true once addresses have
                // arrived, even if the list was empty.
                flagMap.put(dataId, true);
            }
        });

        // For unique name X the rule is read from X.ROUTING.RULE, always in the HSF group whatever
        // the metadata's group is.
        String routeDataId = serviceName + ROUTE_RULE_SUFFIX;
        String routeSubscriberId = SUBSCRIBER_PREFIX + routeDataId;
        SubscriberRegistration routeRegistration = new SubscriberRegistration(routeSubscriberId, routeDataId);
        routeRegistration.setGroup(DEFAULT_GROUP);
        Subscriber routeSubscriber = SubscriberRegistrar.register(routeRegistration);
        routeSubscriber.setDataObserver(new SubscriberDataObserver() {

            // Runs each time a routing rule for the service is delivered.
            @SuppressWarnings("unchecked")
            public void handleData(String dataId, List datas) {
                Object rawRouteRuleObj;
                // A null or empty list falls back to a fixed placeholder rule string, so the
                // address service always gets a rule object.
                if (datas == null || datas.isEmpty()) {
                    LOGGER.warn("接收到[" + dataId + "]的路由规则为空：" + datas);
                    rawRouteRuleObj = "Groovy_v200907@";
                } else {
                    rawRouteRuleObj = datas.get(0);
                }
                // Only the first element is used; any extra rules are logged and ignored.
                if (datas != null && datas.size() > 1) {
                    LOGGER.warn("接收到[" + dataId + "]的路由规则为多个：" + datas);
                }
                // Strips the 13-character suffix, so X.ROUTING.RULE becomes X again.
                String serviceName = dataId.substring(0, dataId.length() - ROUTE_RULE_SUFFIX.length());
                StringBuilder sb = new StringBuilder();
                sb.append("接受到服务[").append(serviceName);
                sb.append("]的路由规则:").append("\n").append(rawRouteRuleObj);
                LOGGER.warn(sb.toString());

                addressService.setServiceRouteRule(serviceName, rawRouteRuleObj);
                // The flag key is the name plus RULE, for example XRULE, which keeps it apart from
                // the address flag keyed by X.
                flagMap.put(serviceName + "RULE", true);
            }
        });
    }

    /**
     * A concurrent map, because the observer callbacks write to it while getFlag and setFlag may
     * read and write it at the same time.
     */
    private Map<String, Boolean> flagMap = new ConcurrentHashMap<String, Boolean>();

    /**
     * Returns false for a key that has never been set, so callers can poll until a callback sets
     * it.
     */
    public boolean getFlag(String dataId) {
        Boolean flag = flagMap.get(dataId);

        return flag == null ? false : flag;
    }

    /**
     * Lets a caller reset a flag, for example to false, before waiting for the next delivery.
     */
    public void setFlag(String dataId, boolean value) {
        flagMap.put(dataId, value);
    }
}
