/*
 * Gives the tests one agent home and the calls a user makes to it. prepare resets a home's config
 * files to the given entries plus fresh ports, and empties its Metrics and logs directories.
 * startAgent prepares HOME, runs StartServer.main in this JVM and builds the agent URL from
 * Constants; get, post and postPageBeacon then talk to that URL over one shared HTTP client.
 * startAppManager fills a directory with a keystore, monitors.json and appmanager.properties
 * before starting AppManagerServer from it. setConf and readConf read and write Java properties
 * files under conf/.
 */
package com.calvodex.appmanager.rum;

import com.calvodex.appmanager.rum.server.servlets.RUMDataServlet;
import com.calvodex.appmanager.rum.server.startup.StartServer;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import standin.AppManagerServer;

/**
 * The tests' agent home (-Dserver.home: target/testhome, a copy of the repository's) and the calls a user makes to the agent.
 */
public class TestHome {

    /**
     * Read once when the class loads; if server.home is unset, new File(null) throws
     * NullPointerException and the class fails to initialise.
     */
    public static final File HOME = new File(System.getProperty("server.home"));
    /**
     * One client is shared by get, post and postPageBeacon.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** Sets the given entries in conf/NAME of the home, keeping the others. */
    public static void setConf(File home, String name, Object... keyValues) throws Exception {
        // Loading the existing file first is what keeps the other entries; store then rewrites the
        // whole file, so its earlier comments and entry order are lost.
        File file = new File(home, "conf/" + name);
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        // keyValues alternate key and value, each turned into a string with toString; an odd count
        // throws ArrayIndexOutOfBoundsException on the last key, and a null entry throws
        // NullPointerException.
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i].toString(), keyValues[i + 1].toString());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }

    /**
     * Reads only from HOME, unlike setConf; a missing file throws FileNotFoundException.
     */
    public static Properties readConf(String name) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(HOME, "conf/" + name))) {
            props.load(in);
        }
        return props;
    }

    /** Free ports for the home, no Metrics or logs left: its AppServer.properties holds only the given entries. */
    public static void prepare(File home, Object... appServerProps) throws Exception {
        // Deleting first makes setConf start from empty properties, so only the given entries
        // remain.
        Files.deleteIfExists(new File(home, "conf/AppServer.properties").toPath());
        setConf(home, "AppServer.properties", appServerProps);
        setConf(home, "awsadapterconf.properties", "webserver.port", freePort());
        // Each freePort call asks for its own port, so the two files get separate ports.
        setConf(home, "sslservers.properties", "rumagent", freePort() + ",localhost,0");
        for (String dir : new String[] {"Metrics", "logs"}) {
            if (new File(home, dir).exists()) {
                try (Stream<Path> files = Files.walk(new File(home, dir).toPath())) {
                    // Reverse order puts each path after its children, so every directory is
                    // already empty when its turn to be deleted comes; the directories themselves
                    // go too, and delete's result is ignored.
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        }
    }

    /** Starts the agent in this JVM as StartServer does; answers its URL. */
    public static String startAgent(Object... appServerProps) throws Exception {
        // Always works on HOME; the URL is built after main returns, so it reflects whatever
        // protocol and port Constants holds after startup.
        prepare(HOME, appServerProps);
        StartServer.main(new String[0]);
        return Constants.getRumAgentProtocol() + "://localhost:" + Constants.getRUMAgentPort();
    }

    public static int freePort() throws Exception {
        // Port 0 asks the system for a free port; the socket is closed before returning, so the
        // port is known to be free only at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static String get(String url) throws Exception {
        // Answers the body whatever the status code is.
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    public static int post(String url, String body, String forwardedFor) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
        // The header is sent only when forwardedFor is not null; the status code is returned and
        // the body is dropped.
        if (forwardedFor != null) {
            request.header("X-FORWARDED-FOR", forwardedFor);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /** Starts the AppManager stand-in in DIR, on a free port, with the given monitors (appKey: config). */
    public static HttpsServer startAppManager(Path dir, String apikey, String monitors) throws Exception {
        // Files.copy without options fails if dir already holds localhost.p12, so each directory
        // can take only one call.
        Files.copy(Path.of(TestHome.class.getResource("/localhost.p12").toURI()), dir.resolve("localhost.p12"));
        Files.writeString(dir.resolve("monitors.json"), monitors);
        setAppManagerKey(dir, apikey);
        return AppManagerServer.start(dir.toFile());
    }

    public static void setAppManagerKey(Path dir, String apikey) throws Exception {
        // Rewrites the whole file, so a later call changes only the key while port and keystore
        // stay as before.
        Files.writeString(dir.resolve("appmanager.properties"), "port=0\nkeystore=localhost.p12\nkeypass=changeit\napikey=" + apikey + "\n");
    }

    /** Posts a page beacon to rum/data and answers the sessionInfo that the agent keeps of it. */
    public static JsonObject postPageBeacon(String agentUrl, String appKey, String forwardedFor) throws Exception {
        // sessionId is always s1; only the appKey and the forwarded header differ between calls.
        post(agentUrl + "/rum/data", "{\"configInfo\":{\"appKey\":\"" + appKey + "\"},\"sessionInfo\":{\"sessionId\":\"s1\"}}", forwardedFor);
        JsonArray kept = RUMDataServlet.getDataMetrics().getAsJsonArray(appKey);
        // Takes the last entry kept under appKey, so the beacon just posted must be the newest one
        // there; if nothing is kept under appKey, getAsJsonArray answers null and this line throws
        // NullPointerException.
        return kept.get(kept.size() - 1).getAsJsonObject().getAsJsonObject("sessionInfo");
    }
}
