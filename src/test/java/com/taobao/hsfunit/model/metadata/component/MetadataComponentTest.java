/*
 * Drives MetadataComponent against a recording address service. Before subscribing, the flag for
 * the service's unique name is false. subscriber sets that flag and the name plus "RULE" flag, and
 * hands over an empty address list and a rule value. publish then replaces the list with this
 * host's provider address. The expected port comes from the test configuration.
 */
package com.taobao.hsfunit.model.metadata.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.common.lang.SystemUtil;
import com.taobao.hsfunit.configuration.component.ConfigurationComponent;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;
import com.taobao.hsfunit.route.service.AddressService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MetadataComponentTest {

    /** Records what the registry hands over. */
    static class RecordingAddressService implements AddressService {
        final Map<String, List<String>> addresses = new HashMap<String, List<String>>();
        final Map<String, Object> rules = new HashMap<String, Object>();

        public void setServiceAddresses(String name, List<String> list) {
            addresses.put(name, list);
        }

        public void setServiceRouteRule(String name, Object rule) {
            rules.put(name, rule);
        }

        public String getServiceAddress(String name, String method, String[] sigs, Object[] args) {
            return null;
        }
    }

    @Test
    public void subscriberGetsAddressesAndEmptyRuleThenPublishedAddress() {
        ServiceMetadata metadata = new ServiceMetadata();
        metadata.setInterfaceName("com.example.MetadataComponentTestService");
        metadata.setVersion("1.0.metadata");
        String name = metadata.getUniqueName();
        RecordingAddressService addressService = new RecordingAddressService();
        MetadataComponent component = new MetadataComponent();
        component.setConfigService(new ConfigurationComponent());
        component.setAddressService(addressService);
        assertFalse(component.getFlag(name));

        component.subscriber(metadata);
        assertTrue(component.getFlag(name));
        assertTrue(component.getFlag(name + "RULE"));
        // Empty because nothing has been published under this name yet.
        assertEquals(Collections.emptyList(), addressService.addresses.get(name));
        // The exact rule value subscriber hands over for this fresh name.
        assertEquals("Groovy_v200907@", addressService.rules.get(name));

        component.publish(metadata);
        String host = SystemUtil.getHostInfo().getAddress();
        // Format built by HSFServiceTargetUtil.getTarget: host, the configured port 12200, the
        // default 3000 ms timeout and the hessian serialize type.
        assertEquals(Collections.singletonList(host + ":12200?_TIMEOUT=3000&_SERIALIZETYPE=hessian"),
                addressService.addresses.get(name));
    }
}
