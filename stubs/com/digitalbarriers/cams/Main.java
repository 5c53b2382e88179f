// Stand-in for the CAMS library's com.digitalbarriers.cams.Main: builds the CAMS application (alarm
// and notification rules) the host server mounts at /cams/* (web/WebServer).
package com.digitalbarriers.cams;

import com.codahale.metrics.MetricRegistry;
import com.digitalbarriers.cams.engine.MessagingClient;
import com.digitalbarriers.cams.util.EdgeVisServerSettings;
import com.digitalbarriers.cams.web.CamsApplication;

import java.security.interfaces.RSAPublicKey;
import java.util.function.Supplier;

import org.json.JSONObject;

public class Main {

    /**
     * @param systemJwt   token CAMS presents to the Messaging Server
     * @param msUrlPrefix where the Messaging Server is
     * @param key         verifies the JWTs of requests to CAMS
     * @param db          CAMS's database {type, url, username, password, db_name}
     */
    public static CamsApplication start(String systemJwt, String msUrlPrefix, RSAPublicKey key, JSONObject db,
                                        Supplier<EdgeVisServerSettings> settings, MetricRegistry registry) {
        return new CamsApplication(new CamsModule(db), key, new MessagingClient(msUrlPrefix, systemJwt), settings);
    }
}
