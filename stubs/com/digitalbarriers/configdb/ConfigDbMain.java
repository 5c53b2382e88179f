// Stand-in for the maker's ConfigDb library class com.digitalbarriers.configdb.ConfigDbMain:
// builds the ConfigDb document store application that the web server mounts at /configdb/*.
package com.digitalbarriers.configdb;

import java.security.interfaces.RSAPublicKey;

import com.codahale.metrics.MetricRegistry;
import com.digitalbarriers.configdb.resource.ConfigDbApplication;

public class ConfigDbMain {

    public ConfigDbApplication start(ConfigDbConfiguration configuration, RSAPublicKey jwtKey, MetricRegistry registry) {
        return new ConfigDbApplication(new ConfigDbModule(configuration), jwtKey, registry);
    }
}
