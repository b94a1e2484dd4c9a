/*
 * Runs one agent against one AppManagerServer for the whole class and checks, in @Order, the
 * config fetch at start, the pushes, the commands read from commands.json, a wrong key, concurrent
 * beacons, repeated config requests and an unreachable server. The tests share state in sequence:
 * test 2 leaves the monitors changed, test 4 swaps the key and puts it back, and test 7 stops the
 * server, so it has to come last. commands writes commands.json and runs one DataProcessor cycle
 * on the test thread. lastPush reads the newest file in the pushes directory for a push method, so
 * every check made after commands sees that cycle.
 */
package com.calvodex.appmanager.rum.server.datahandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appmanager.rum.TestHome;
import com.calvodex.appmanager.rum.metrack.RUMMETrackdataPusher;
import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.FileUtil;
import com.calvodex.appmanager.rum.server.util.HTTPClient;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's traffic with AppManager, against the AppManager stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppManagerTest {

    /**
     * The same key goes into the server's appmanager.properties and the agent's apm.apikey; test 4
     * changes only the server's copy.
     */
    private static final String APIKEY = "c0ffee00c0ffee00c0ffee00c0ffee00";
    /**
     * SHOP and BLOG are in monitors.json from the start; NEW reaches the cache only through the
     * ADDUPDATE command of test 2.
     */
    private static final String SHOP = "5f2b8a0c9d1e4f3a7b6c5d4e3f2a1b0c10000001";
    private static final String BLOG = "9a8b7c6d5e4f3a2b1c0d9e8f7a6b5c4d10000002";
    private static final String NEW = "00112233445566778899aabbccddeeff10000003";

    /**
     * Static, so one directory is created for the whole class and shared by every test.
     */
    @TempDir
    static Path appManagerDir;
    private static HttpsServer appManager;
    private static String agent;

    @BeforeAll
    static void start() throws Exception {
        appManager = TestHome.startAppManager(appManagerDir, APIKEY, "{\"" + SHOP + "\":{\"monitorId\":\"10000001\"},\"" + BLOG + "\":{\"monitorId\":\"10000002\"}}");
        // The agent targets the server's actual port, read back from the started server.
        agent = TestHome.startAgent("apm.host", "localhost", "apm.https.port", appManager.getAddress().getPort(), "apm.apikey", APIKEY, "apm.rum.poll.interval", "600");
        // the push that the start schedules at once
        for (int i = 0; i < 100 && lastPush("pushrumdata").isEmpty(); i++) {
            // Waits up to 100 times 100 ms for the push scheduled at start; if none appears, start
            // returns anyway.
            Thread.sleep(100);
        }
    }

    /**
     * Answers an empty string when the pushes directory or a matching file is missing. The newest
     * file is taken to be the greatest path in natural order, which holds as long as file names
     * sort by the time they were written.
     */
    private static String lastPush(String method) throws Exception {
        File pushes = appManagerDir.resolve("pushes").toFile();
        if (!pushes.exists()) {
            return "";
        }
        try (Stream<Path> files = Files.list(pushes.toPath())) {
            Path last = files.filter(f -> f.toString().endsWith(method + ".txt")).max(Comparator.naturalOrder()).orElse(null);
            return last == null ? "" : Files.readString(last);
        }
    }

    private static void commands(String json) throws Exception {
        Files.writeString(appManagerDir.resolve("commands.json"), json);
        Thread.sleep(2); // one push file a millisecond
        // The cycle runs on the test thread, so its push file and its effects are in place when
        // commands returns.
        new DataProcessor().run();
    }

    /**
     * Answers the rum/script body: either the config script or '//' followed by the reason none is
     * served.
     */
    private static String script(String appKey) throws Exception {
        return TestHome.get(agent + "/rum/script?appKey=" + appKey);
    }

    @Test
    @Order(1)
    void configIsFetchedAtStartAndFirstStartupTimesAreWritten() throws Exception {
        assertFalse(Constants.isRum_stop_datacollection());
        assertEquals(2, RUMDataCache.getNumberOfMonitorsInCache());
        assertTrue(script(SHOP).startsWith("var APMRUM = {\"monitorId\":\"10000001\""));
        assertTrue(TestHome.readConf("InstallTimeLog.properties").containsKey("apmFirstConnectivityTime"));

        // The tracking push is run by hand; its fields must agree with the cache and with
        // rumFirstStartupTime in InstallTimeLog.properties.
        new RUMMETrackdataPusher().run();
        String metrack = lastPush("pushmetrackdata");
        assertTrue(metrack.contains("NoOfMonitorsInCache=2"));
        assertTrue(metrack.contains("AgentFirstStartedTime=" + TestHome.readConf("InstallTimeLog.properties").getProperty("rumFirstStartupTime")));
    }

    @Test
    @Order(2)
    void pushCarriesTheBeaconsAndAppliesEachCommand() throws Exception {
        TestHome.postPageBeacon(agent, SHOP, "8.8.8.8");
        // First batch: SHOP is unmanaged, BLOG is put under maintenance and NEW is added. Both
        // SHOP and BLOG then answer UNMANAGED_MONITOR, so maintenance serves the same reason.
        commands("{\"UNMANAGE\":[\"" + SHOP + "\"],\"UNDERMAINTENANCE\":[\"" + BLOG + "\"],\"ADDUPDATE\":{\"" + NEW + "\":{\"monitorId\":\"10000003\"}}}");
        assertTrue(lastPush("pushrumdata").contains("name=\"DataMetrics\""));
        // The beacon's forwarded address has been resolved to a country code by the time it is
        // pushed.
        assertTrue(lastPush("pushrumdata").contains("\"countryCode\":\"US\""));
        assertEquals("//" + Constants.UNMANAGED_MONITOR, script(SHOP));
        assertEquals("//" + Constants.UNMANAGED_MONITOR, script(BLOG));
        assertTrue(script(NEW).startsWith("var APMRUM = {\"monitorId\":\"10000003\""));

        // The second batch reverses the first. The push of this cycle still names the
        // UNMANAGED_MONITORS and UNDER_MAINTENANCE parts, while the scripts read afterwards show
        // both monitors served again and NEW gone.
        commands("{\"MANAGE\":[\"" + SHOP + "\"],\"STARTDC\":[\"" + BLOG + "\"],\"DELETE\":[\"" + NEW + "\"]}");
        assertTrue(lastPush("pushrumdata").contains("name=\"UNMANAGED_MONITORS\""));
        assertTrue(lastPush("pushrumdata").contains("name=\"UNDER_MAINTENANCE\""));
        assertTrue(script(SHOP).startsWith("var APMRUM"));
        assertTrue(script(BLOG).startsWith("var APMRUM"));
        assertEquals("//KEY NOT FOUND", script(NEW));
    }

    @Test
    @Order(3)
    void dataKeptFromTheLastRunGoesWithTheNextPush() throws Exception {
        // Data is left in DATA_FILE under SHOP, as by an earlier run; one cycle must push it and
        // then delete the file.
        FileUtil.writeToFile(Constants.DATA_FILE, "{\"" + SHOP + "\":[{\"kept\":\"before restart\"}]}", StandardOpenOption.WRITE);
        commands("{}");
        assertTrue(lastPush("pushrumdata").contains("before restart"));
        assertFalse(new File(Constants.DATA_FILE).exists());
    }

    @Test
    @Order(4)
    void aWrongKeyStopsDataCollection() throws Exception {
        // Only the server's key changes, so the agent's requests now carry a key that the server
        // rejects.
        TestHome.setAppManagerKey(appManagerDir, "anotherkey");
        assertFalse(RUMDataCache.populateAllMonitorConfigDetails());
        commands("{}");
        assertTrue(Constants.isRum_stop_datacollection());
        assertEquals("//" + Constants.KEY_NOT_FOUND, script(SHOP));
        assertTrue(TestHome.get(agent + "/rum/info").contains("\"message\":\"KEY NOT FOUND\""));

        // Putting the key back and running one cycle turns collection on again, so test 5 runs
        // with it on.
        TestHome.setAppManagerKey(appManagerDir, APIKEY);
        commands("{}");
        assertFalse(Constants.isRum_stop_datacollection());
    }

    @Test
    @Order(5)
    void beaconsThatArriveDuringPushesAreEachPushedOnce() throws Exception {
        // Only this test sends page burst, so pushes left by earlier tests add nothing to the
        // count.
        String beacon = "{\"configInfo\":{\"appKey\":\"" + SHOP + "\"},\"sessionInfo\":{\"page\":\"burst\"}}";
        ExecutorService pages = Executors.newFixedThreadPool(4);
        List<Future<Integer>> posts = new ArrayList<>();
        // 1000 posts are queued on 4 threads while the main thread keeps running cycles, so
        // beacons arrive while pushes are being built.
        for (int i = 0; i < 1000; i++) {
            posts.add(pages.submit(() -> TestHome.post(agent + "/rum/data", beacon, "8.8.8.8")));
        }
        while (!posts.stream().allMatch(Future::isDone)) {
            commands("{}");
        }
        pages.shutdown();
        // After every post is done, one last cycle pushes whatever arrived after the previous one.
        commands("{}");
        int pushed = 0;
        try (Stream<Path> files = Files.list(appManagerDir.resolve("pushes"))) {
            for (Path push : (Iterable<Path>) files::iterator) {
                // split with limit -1 keeps trailing empty strings, so the piece count minus one
                // counts every match, even one at the very end. For example, 'aXbX' split on X
                // gives ['a','b',''], or 2 matches, where the default limit gives ['a','b'] and
                // only 1.
                pushed += Files.readString(push).split("\"page\":\"burst\"", -1).length - 1;
            }
        }
        // Exactly 1000 means no beacon was lost and none was pushed twice.
        assertEquals(1000, pushed);
    }

    @Test
    @Order(6)
    void aClientAsksAgainAndAgainReadingOnlyTheCode() throws Exception {
        HTTPClient client = new HTTPClient(Constants.getMonitorConfigURL().toString());
        client.createClient();
        // The preemptive timeout runs the loop on another thread and fails the test after 20 s, so
        // a request that never returns cannot hang the run.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            for (int i = 0; i < 8; i++) {
                client.doGet();
                assertEquals(200, client.getResponseCode());
            }
        });
    }

    @Test
    @Order(7)
    void anUnreachableAppManagerStopsDataCollectionUntilAFullFetch() throws Exception {
        // The server is stopped for good, which is why this test comes last.
        appManager.stop(0);
        new DataProcessor().run();
        assertTrue(Constants.isRum_stop_datacollection());
        assertEquals("//" + Constants.APPMANAGER_NOT_REACHABLE, script(SHOP));
        // After the failed cycle, the next push URL asks for a full fetch.
        assertTrue(Constants.getPushRUMDataUrl().endsWith("&fetchall=true"));
        assertFalse(RUMDataCache.populateAllMonitorConfigDetails());
    }
}
