/*
 * Starts the agent with apm.rum.isHttps and the test keystore. It then checks that the agent URL
 * and the script's collectorURL use https, and that the plain keypass written to
 * rumagent.properties has been stored as encryptedkeypass instead.
 */
package com.calvodex.appmanager.rum.server.startup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appmanager.rum.TestHome;
import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.util.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HttpsAgentTest {

    @Test
    void httpsAgentServesTheScriptWithAnHttpsCollectorUrl() throws Exception {
        File keystore = new File(HttpsAgentTest.class.getResource("/localhost.p12").toURI());
        // Deleting first leaves only the keystore and keypass entries.
        Files.deleteIfExists(new File(TestHome.HOME, "conf/sslcerts/rumagent.properties").toPath());
        TestHome.setConf(TestHome.HOME, "sslcerts/rumagent.properties", "keystore", keystore.getAbsolutePath(), "keypass", "changeit");
        String agent = TestHome.startAgent("apm.rum.isHttps", "true");
        // No apm.apikey is set, so collection is switched on by hand and one monitor is cached,
        // letting rum/script answer a config.
        Constants.setRum_stop_datacollection(false);
        RUMDataCache.updateCache(new JSONObject().put("shopkey", new JSONObject().put("monitorId", "1")));

        assertTrue(agent.startsWith("https://"));
        assertTrue(TestHome.get(agent + "/rum/script?appKey=shopkey").contains("\"collectorURL\":\"" + agent + "\""));
        Properties stored = TestHome.readConf("sslcerts/rumagent.properties");
        assertFalse(stored.containsKey("keypass"));
        assertTrue(stored.containsKey("encryptedkeypass"));
    }
}
