/*
 * Stand-in for the maker's configuration library, which can't be had: the server configuration's
 * properties as RuntimeContextFactory read them.
 */
package com.hp.systinet.ifwk.core;

import java.util.Properties;

public class RuntimeContext {

    private final Properties properties;

    RuntimeContext(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
