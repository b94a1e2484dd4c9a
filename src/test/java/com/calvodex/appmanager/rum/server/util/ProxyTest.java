/*
 * Runs a CONNECT proxy on localhost that asks for Basic credentials, then starts AppManagerServer
 * and an agent whose AppServer.properties sends it through that proxy with a plain password. The
 * proxy records each tunnel's request line in tunnels when the tunnel opens, and in closedTunnels
 * when the client-to-server copy ends. Both lists are written from proxy threads and read from the
 * test thread. The test checks that the config came through a tunnel to the server's port, that
 * the plain password is no longer stored, and that an HTTPClient asking twice closes the tunnel of
 * its first request.
 */
package com.calvodex.appmanager.rum.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appmanager.rum.TestHome;
import com.calvodex.appmanager.rum.server.cache.RUMDataCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The traffic to AppManager through a proxy that asks for a user and password.
 */
class ProxyTest {

    /**
     * Compared with each whole header line, ignoring case, so the header must be exactly this name
     * and value.
     */
    private static final String PROXY_AUTHORIZATION = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("rum:secret1".getBytes(StandardCharsets.UTF_8));
    private static final List<String> tunnels = new CopyOnWriteArrayList<>();
    private static final List<String> closedTunnels = new CopyOnWriteArrayList<>();

    @TempDir
    Path appManagerDir;

    /** A CONNECT proxy on localhost: answers 407 until the request carries rum:secret1. */
    private static int startProxy() throws IOException {
        // Bound to a free port; the acceptor is a daemon thread, so it does not keep the JVM
        // alive, and its loop ends only when accept throws.
        ServerSocket proxy = new ServerSocket(0);
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    // One thread for each client connection.
                    new Thread(() -> tunnel(client)).start();
                }
            } catch (IOException closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return proxy.getLocalPort();
    }

    private static void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            while (true) {
                List<String> head = new ArrayList<>();
                // Reads the header block up to its empty line; readLine throws at end of stream,
                // which ends the tunnel through the outer catch.
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    head.add(line);
                }
                if (head.stream().noneMatch(PROXY_AUTHORIZATION::equalsIgnoreCase)) {
                    out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Stays on the same connection, so a client can send its credentials in a
                    // second request over it.
                    continue;
                }
                // A request line such as 'CONNECT localhost:5000 HTTP/1.1' splits into
                // 'localhost:5000' and then into host 'localhost' and port 5000.
                String[] target = head.get(0).split(" ")[1].split(":");
                tunnels.add(head.get(0));
                try (Socket server = new Socket(target[0], Integer.parseInt(target[1]))) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Client-to-server bytes are copied on a new thread while this thread copies
                    // server-to-client until the server closes; closing server when the try ends,
                    // and client on return, stops the other copy.
                    Thread upstream = new Thread(() -> {
                        try {
                            in.transferTo(server.getOutputStream());
                        } catch (IOException closed) {
                        } finally {
                            closedTunnels.add(head.get(0));
                        }
                    });
                    upstream.start();
                    server.getInputStream().transferTo(out);
                }
                return;
            }
        } catch (Exception closed) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("closed");
            }
            line.write(b);
        }
        // trim drops the \r before \n, so the empty line that ends a header block reads as an
        // empty string.
        return line.toString(StandardCharsets.US_ASCII).trim();
    }

    @Test
    void appManagerIsReachedThroughTheProxyWithItsEncryptedPassword() throws Exception {
        String apikey = "c0ffee00c0ffee00c0ffee00c0ffee00";
        // One monitor key with an empty config.
        int appManagerPort = TestHome.startAppManager(appManagerDir, apikey, "{\"5f2b8a0c9d1e4f3a7b6c5d4e3f2a1b0c10000001\":{}}").getAddress().getPort();
        TestHome.startAgent("apm.host", "localhost", "apm.https.port", appManagerPort, "apm.apikey", apikey, "apm.rum.poll.interval", "600",
                "proxy.required", "true", "proxy.host", "localhost", "proxy.port", startProxy(), "proxy.username", "rum", "proxy.password", "secret1");

        assertFalse(Constants.isRum_stop_datacollection());
        assertEquals(1, RUMDataCache.getNumberOfMonitorsInCache());
        // The failure message lists every tunnel seen.
        assertTrue(tunnels.contains("CONNECT localhost:" + appManagerPort + " HTTP/1.1"), tunnels.toString());
        assertFalse(TestHome.readConf("AppServer.properties").containsKey("proxy.password"));

        // a client asking twice closes the connection of its first request
        HTTPClient client = new HTTPClient(Constants.getMonitorConfigURL().toString());
        client.createClient();
        client.doGet();
        client.doGet();
        // Waits up to 50 times 100 ms for a tunnel to close.
        for (int i = 0; i < 50 && closedTunnels.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(closedTunnels.isEmpty());
    }
}
