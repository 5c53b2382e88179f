/*
 * Gathers the six *Calls groups into one JUnit suite run against the server rule below.
 */
package com.fennoza.server.webservices;

import org.junit.ClassRule;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the REST job groups against one main web server started behind the licence gate (see
 * LicensedWebServer). The group classes are named *Calls so that only this suite runs them.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({SecurityCalls.class, PrincipalCalls.class, ServerCalls.class, SelfServiceCalls.class, AdminCalls.class, EncoderCalls.class})
public class RestApiTest {
    // As a static rule on the suite it wraps every group, so all of them share one server and the
    // data earlier groups left.
    @ClassRule
    public static final LicensedWebServer SERVER = new LicensedWebServer();
}
