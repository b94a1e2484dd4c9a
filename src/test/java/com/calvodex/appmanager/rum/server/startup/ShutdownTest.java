/*
 * Builds a home in a temp directory from the conf and webengine directories of HOME, starts
 * StartServer in a new JVM on it, posts a beacon and stops the process with destroy. The test
 * passes only if the process ends by itself within 30 s and Metrics/DataMetrics.txt then holds the
 * beacon under its app key.
 */
package com.calvodex.appmanager.rum.server.startup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appmanager.rum.TestHome;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An agent in a process of its own, stopped as a service is (SIGTERM).
 */
class ShutdownTest {

    @TempDir
    Path home;

    @Test
    void unsentBeaconsAreWrittenToMetricsAtShutdown() throws Exception {
        for (String dir : new String[] {"conf", "webengine"}) {
            Path from = new File(TestHome.HOME, dir).toPath();
            // Files.walk yields each directory before its content, so copying a directory creates
            // it empty before its files arrive.
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, home.resolve(TestHome.HOME.toPath().relativize(file)));
                }
            }
        }
        // No API key is given, so the agent logs the invalid key that the wait below looks for,
        // and nothing is pushed.
        TestHome.prepare(home.toFile());
        int port = TestHome.freePort();
        // prepare chose a port but does not return it, so a known free port is set over it.
        TestHome.setConf(home.toFile(), "awsadapterconf.properties", "webserver.port", port);
        Process agent = new ProcessBuilder(List.of(System.getProperty("java.home") + "/bin/java", "-Dserver.home=" + home,
                "-cp", System.getProperty("java.class.path"), StartServer.class.getName()))
                .directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
        try {
            // started: its last word is on the key, then it registers its shutdown hook
            Path agentLog = home.resolve("logs/agentlog0.txt");
            // Waits up to 100 times 200 ms.
            for (int i = 0; i < 100 && !(Files.exists(agentLog) && Files.readString(agentLog).contains("RUM API Key is invalid")); i++) {
                Thread.sleep(200);
            }
            Thread.sleep(500);
            String url = "http://localhost:" + port;
            TestHome.post(url + "/rum/data", "{\"configInfo\":{\"appKey\":\"shopkey\"},\"sessionInfo\":{}}", "8.8.8.8");
            agent.destroy();
            assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // Kills the process if it is still alive, as after a failed wait; it has no effect
            // once the process has exited.
            agent.destroyForcibly();
        }
        assertTrue(Files.readString(home.resolve("Metrics/DataMetrics.txt")).contains("\"shopkey\":[{"));
    }
}
