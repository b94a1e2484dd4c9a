/*
 * Starts one agent in @BeforeAll with an empty apm.apikey and checks what a user sees: the
 * invalid-key log line and answers, page and trace beacons, the script and info endpoints, log
 * rotation and a command with heavy output. Only the first test has an @Order, and JUnit runs
 * methods without one after it. So the invalid-key checks run before
 * scriptAnswersTheCachedConfigOrWhyNot turns collection on and fills the cache. The two rotation
 * tests change modules.conf and the logs directory and put both back, and the second one calls
 * RUMLog.initLogger at its end.
 */
package com.calvodex.appmanager.rum.server.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appmanager.rum.TestHome;
import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.servlets.RUMDataServlet;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.LogRotator;
import com.calvodex.appmanager.rum.server.util.ProcessBuilderUtil;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The agent started as a user starts it, with the shipped empty API key.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartServerTest {

    private static String agent;

    @BeforeAll
    static void start() throws Exception {
        // AppServer.properties holds only the empty key.
        agent = TestHome.startAgent("apm.apikey", "");
    }

    @Test
    @Order(1)
    void startWithoutApiKeyStopsDataCollection() throws Exception {
        assertTrue(Files.readString(new File(TestHome.HOME, "logs/agentlog0.txt").toPath()).contains("RUM API Key is invalid"));
        JSONObject info = new JSONObject(TestHome.get(agent + "/rum/info"));
        // responsecode is 200 while the key is invalid; once collection is turned on it is 100.
        assertEquals("200", info.getString("responsecode"));
        assertEquals("INVALID KEY", info.getString("message"));
        assertEquals("//INVALID KEY", TestHome.get(agent + "/rum/script?appKey=x"));
        assertTrue(TestHome.get(agent + "/index.html").contains("rum/info"));
    }

    @Test
    void pageBeaconIsKeptUnderItsAppKeyWithTheCountryOfTheFirstForwardedAddress() throws Exception {
        // Of the forwarded list, the first address decides the country; it comes from the static
        // tables, which give no isp.
        JsonObject session = TestHome.postPageBeacon(agent, "key1", "81.2.69.142, 8.8.8.8");
        assertEquals("United Kingdom", session.get("country").getAsString());
        assertEquals("GB", session.get("countryCode").getAsString());
        assertEquals("", session.get("isp").getAsString());

        // Without the header the sender is localhost, which the agent reports as 'Others' with
        // code '0'.
        session = TestHome.postPageBeacon(agent, "key2", null);
        assertEquals("Others", session.get("country").getAsString());
        assertEquals("0", session.get("countryCode").getAsString());

        // The trace is kept under the trace metrics and not under the page data.
        TestHome.post(agent + "/rum/trace", "{\"configInfo\":{\"appKey\":\"key3\"},\"traceInfo\":{\"message\":\"boom\"}}", null);
        assertEquals(1, RUMDataServlet.getTraceMetrics().getAsJsonArray("key3").size());
        assertFalse(RUMDataServlet.getDataMetrics().has("key3"));
    }

    @Test
    void scriptAnswersTheCachedConfigOrWhyNot() throws Exception {
        Constants.setRum_stop_datacollection(false);
        RUMDataCache.updateCache(new JSONObject().put("shopkey", new JSONObject().put("monitorId", "1"))
                .put("unmanagedkey", new JSONObject().put("monitorId", "2")));
        // The map returned by getUnManagedMonitors is changed directly to mark unmanagedkey.
        RUMDataCache.getUnManagedMonitors().put("unmanagedkey", "2");

        String script = TestHome.get(agent + "/rum/script?appKey=shopkey");
        assertTrue(script.startsWith("var APMRUM = {"));
        assertTrue(script.contains("\"collectorURL\":\"http://localhost:" + Constants.getRUMAgentPort() + "\""));
        // The session timeout placeholder must be replaced by its value.
        assertTrue(script.contains("7200000") && !script.contains("$SESSIONTIMEOUT"));
        // A missing appKey parameter gets the same answer as an unknown key.
        assertEquals("//KEY NOT FOUND", TestHome.get(agent + "/rum/script"));
        assertEquals("//KEY NOT FOUND", TestHome.get(agent + "/rum/script?appKey=otherkey"));
        assertEquals("//" + Constants.UNMANAGED_MONITOR, TestHome.get(agent + "/rum/script?appKey=unmanagedkey"));

        JSONObject info = new JSONObject(TestHome.get(agent + "/rum/info"));
        assertEquals("100", info.getString("responsecode"));
        // The version is compared with a tolerance of 0.001 because it is read as a double.
        assertEquals(3.8, info.getDouble("version"), 0.001);
    }

    @Test
    void everyModuleLogsToItsFileAfterRotation() throws Exception {
        // After rotation, each module must log to the file named by its value in getLogModules
        // with 0.txt appended; the module name is passed as the assertion message, so a failure
        // names the module.
        new LogRotator().run();
        for (String module : LogConstants.getLogModules().stringPropertyNames()) {
            RUMLog.log(module, " after rotation :: " + module);
            File logFile = new File(LogConstants.RUM_LOGS_DIR, LogConstants.getLogModules().getProperty(module) + "0.txt");
            assertTrue(Files.readString(logFile.toPath()).contains(" after rotation :: " + module), module);
        }
    }

    @Test
    void rotationGivesAModuleWithoutACountTheDefaultAndAModuleWithoutItsFileTheConsole() throws Exception {
        File modulesConf = new File(TestHome.HOME, "conf/modules.conf");
        String shipped = Files.readString(modulesConf.toPath());
        // modules.conf is cut down to DATACACHE=1 for this one rotation and restored right after,
        // so later rotations read the shipped file.
        Files.writeString(modulesConf.toPath(), "DATACACHE=1\n");
        new LogRotator().run();
        Files.writeString(modulesConf.toPath(), shipped);
        // One message of FILE_SIZE_IN_BYTES characters makes the agent log roll over to a second
        // file.
        RUMLog.log(LogConstants.AGENTLOG, "x".repeat(LogConstants.FILE_SIZE_IN_BYTES));
        assertTrue(new File(LogConstants.RUM_LOGS_DIR, "agentlog1.txt").exists());

        File logs = new File(LogConstants.RUM_LOGS_DIR);
        File moved = new File(TestHome.HOME, "logs.moved");
        // With the logs directory moved away, the next rotation finds no directory, and the
        // message must reach the console instead.
        assertTrue(logs.renameTo(moved));
        new LogRotator().run();
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // A StreamHandler on the root logger catches what goes to the console; it buffers, so it
        // is flushed before the output is read.
        StreamHandler consoleHandler = new StreamHandler(console, new SimpleFormatter());
        Logger.getLogger("").addHandler(consoleHandler);
        RUMLog.log(LogConstants.AGENTLOG, " no logs directory");
        consoleHandler.flush();
        Logger.getLogger("").removeHandler(consoleHandler);
        assertTrue(moved.renameTo(logs));
        // Called once the directory is back in its place.
        RUMLog.initLogger();
        assertTrue(console.toString().contains(" no logs directory"));
    }

    @Test
    void aCommandThatPrintsMuchRunsToItsEnd() throws Exception {
        // run as LaunchWebConsole runs xdg-open
        File done = new File(TestHome.HOME, "done.txt");
        // Deleted first so a file left by an earlier run cannot pass the check.
        Files.deleteIfExists(done.toPath());
        // The shell writes 1,000,000 bytes to stdout, then as many to stderr, then creates
        // done.txt; done.txt appears only if the command is not left blocked on its output.
        ProcessBuilderUtil command = new ProcessBuilderUtil("/bin/sh", List.of("-c",
                "head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2; touch '" + done.getAbsolutePath() + "'"), null, 300);
        command.setDirectCommand(true);
        command.runProcess();
        // Waits up to 100 times 100 ms.
        for (int i = 0; i < 100 && !done.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.exists());
    }
}
