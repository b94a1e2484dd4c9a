/*
 * Calls Constants.initAppServerProps on a prepared HOME. It checks that plain secrets are
 * rewritten encrypted and read back, that a proxy without a port is reported in the returned text,
 * and that a taken agent port is replaced and written back.
 */
package com.calvodex.appmanager.rum.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appmanager.rum.TestHome;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConstantsTest {

    @Test
    void secretsWrittenPlainAreStoredEncryptedAndReadBackAtTheNextStart() throws Exception {
        // The key is written with quotes and must read back without them.
        TestHome.prepare(TestHome.HOME, "apm.apikey", "\"apikey1\"", "proxy.required", "true", "proxy.password", "secret1");
        for (int start = 0; start < 2; start++) {
            // the entry of an older version goes at each start, also when no secret is left to encrypt
            TestHome.setConf(TestHome.HOME, "AppServer.properties", "apm.rum.version", "3.7");
            Constants.initAppServerProps();
            assertEquals("apikey1", Constants.getApmApikey());
            assertEquals("secret1", Constants.getProxyPassword());
            Properties stored = TestHome.readConf("AppServer.properties");
            assertFalse(stored.containsKey("apm.apikey") || stored.containsKey("proxy.password") || stored.containsKey("apm.rum.version"));
            // The encrypted entry must not hold the key as it was written.
            assertNotEquals("apikey1", stored.getProperty("apm.apikey.encrypted"));
            assertTrue(stored.getProperty("proxy.password.encrypted").length() > 0);
        }
    }

    @Test
    void aProxyWithoutAPortIsReportedAtStart() throws Exception {
        TestHome.prepare(TestHome.HOME, "proxy.required", "true", "proxy.host", "localhost");
        assertTrue(Constants.initAppServerProps().contains("NumberFormatException"));
    }

    @Test
    void anAgentWhosePortIsTakenMovesToAFreeOne() throws Exception {
        TestHome.prepare(TestHome.HOME);
        // The socket keeps the port bound during the check and is closed after it.
        try (ServerSocket taken = new ServerSocket(0)) {
            TestHome.setConf(TestHome.HOME, "awsadapterconf.properties", "webserver.port", taken.getLocalPort());
            Constants.initAppServerProps();
            Constants.checkAndChangePorts();
            assertNotEquals(String.valueOf(taken.getLocalPort()), Constants.getRUMAgentPort());
            // The new port is stored back in awsadapterconf.properties.
            assertEquals(Constants.getRUMAgentPort(), TestHome.readConf("awsadapterconf.properties").getProperty("webserver.port"));
        }
    }
}
