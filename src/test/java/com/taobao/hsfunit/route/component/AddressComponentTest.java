/*
 * Checks how routing rules choose among a service's addresses in two ways: end to end, with a rule
 * published to the address registry and picked up by a consumer, and directly on an
 * AddressComponent wired by hand. Rules take the form "Groovy_v200907@" followed by method=address
 * entries separated by semicolons. A rule without that prefix keeps all addresses, and one that
 * cannot be parsed is refused.
 */
package com.taobao.hsfunit.route.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.client.PublisherRegistration;
import com.taobao.hsfunit.TestService;
import com.taobao.hsfunit.TestServices;
import com.taobao.hsfunit.datastore.component.ThreadNotSafeDataStoreComponent;
import com.taobao.hsfunit.exception.HSFException;
import com.taobao.hsfunit.route.service.RouteRuleParserException;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class AddressComponentTest {

    /**
     * Rules are read under the data id uniqueName + ".ROUTING.RULE" in group HSF. Publishing again
     * with the same publisher id "operator" replaces the earlier rule.
     */
    private static void publishRule(String uniqueName, String rule) {
        PublisherRegistration<String> registration = new PublisherRegistration<String>("operator",
                uniqueName + ".ROUTING.RULE");
        registration.setGroup("HSF");
        PublisherRegistrar.register(registration).publish(rule);
    }

    @Test
    public void methodRuleFromTheRegistryChoosesTheTarget() throws Exception {
        String uniqueName = TestServices.publish(TestServices.metadata("routed")).getUniqueName();
        TestService service = TestServices.consume(TestServices.metadata("routed"));

        publishRule(uniqueName, "Groovy_v200907@echo=127.0.0.1:1");
        try {
            service.echo("blocked");
            fail();
        } catch (HSFException expected) {
        }
        assertEquals(3, service.add(1, 2));

        // A prefix with no entries lifts the limit on echo.
        publishRule(uniqueName, "Groovy_v200907@");
        assertEquals("open", service.echo("open"));
    }

    @Test
    public void ruleKeepsListedAddressesAndBadRuleKeepsAll() {
        AddressComponent addresses = new AddressComponent();
        addresses.setDataStoreService(new ThreadNotSafeDataStoreComponent());
        addresses.setRouteRuleParser(new MethodNameRouteRuleParser());
        addresses.setRouteService(new RandomRouteComponent());
        addresses.setServiceAddresses("svc", Collections.singletonList("10.0.0.1:12200?_TIMEOUT=3000"));

        addresses.setServiceRouteRule("svc", "Groovy_v200907@a=10.0.0.2:12200;\nb = 10.0.0.1:12200 , 10.0.0.3:1");
        assertNull(addresses.getServiceAddress("svc", "a", new String[0], new Object[0]));
        assertEquals("10.0.0.1:12200?_TIMEOUT=3000", addresses.getServiceAddress("svc", "b", null, null));
        assertEquals("10.0.0.1:12200?_TIMEOUT=3000", addresses.getServiceAddress("svc", "c", null, null));

        // Without the prefix the rule is not applied, so a again gets the only address.
        addresses.setServiceRouteRule("svc", "a=10.0.0.2:12200");
        assertEquals("10.0.0.1:12200?_TIMEOUT=3000", addresses.getServiceAddress("svc", "a", null, null));
    }

    @Test
    public void malformedRulesAreRefused() {
        MethodNameRouteRuleParser parser = new MethodNameRouteRuleParser();
        // 42 is not a String and "Groovy_v200907@a" has no '=', so both must throw.
        for (Object rule : new Object[] {42, "Groovy_v200907@a"}) {
            try {
                parser.parse(rule, Arrays.asList("1.2.3.4:1"));
                fail(String.valueOf(rule));
            } catch (RouteRuleParserException expected) {
            }
        }
    }
}
