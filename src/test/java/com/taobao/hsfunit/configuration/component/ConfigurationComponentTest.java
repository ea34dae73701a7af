package com.taobao.hsfunit.configuration.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.taobao.hsfunit.configuration.service.ConfigurationService;

import org.junit.Test;

public class ConfigurationComponentTest {

    /** The values come from hsfconfig.properties on the test class path, spaces trimmed; the bad port keeps its default. */
    @Test
    public void settingsAreReadFromHsfconfigProperties() {
        ConfigurationService config = new ConfigurationComponent();
        assertEquals(12200, config.getHSFServerPort());
        assertEquals(2, config.getHSFServerMinPoolSize());
        assertEquals(50, config.getHSFServerMaxPoolSize());
        assertEquals(1, config.getRunmode());
        assertFalse(config.isLocalCallEnable());
    }
}
