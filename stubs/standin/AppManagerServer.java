package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for AppManager, the maker's monitoring server that commands the RUM Agent (not rebuilt here).
 * An HTTPS server on the JDK's com.sun.net.httpserver answering the agent's three calls from plain files
 * in its folder (default stubs/appmanager):
 * appmanager.properties (port, keystore, keypass; apikey and agentid read at each call), monitors.json (appKey: config),
 * commands.json (DELETE, UNMANAGE, MANAGE, UNDERMAINTENANCE, STARTDC, ADDUPDATE: answered to the next push,
 * then deleted). Each push is kept in pushes/.
 */
public class AppManagerServer {

    private static final String[] COMMAND_LISTS = {"DELETE", "UNMANAGE", "MANAGE", "UNDERMAINTENANCE", "STARTDC"};

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/appmanager"));
    }

    public static HttpsServer start(File dir) throws Exception {
        Properties conf = loadConf(dir);
        char[] keyPass = conf.getProperty("keypass").toCharArray();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(new File(dir, conf.getProperty("keystore")), keyPass), keyPass);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(conf.getProperty("port"))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/rum/", exchange -> {
            try {
                answer(exchange, dir, loadConf(dir));
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("AppManager stand-in listening on https port " + server.getAddress().getPort());
        return server;
    }

    private static Properties loadConf(File dir) throws IOException {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "appmanager.properties"))) {
            conf.load(in);
        }
        return conf;
    }

    private static void answer(HttpExchange exchange, File dir, Properties conf) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/rum/".length());
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println("AppManager stand-in :: " + method + " :: " + rawQuery);

        JSONObject answer = new JSONObject();
        if (!conf.getProperty("apikey").equals(query.get("apikey"))) {
            answer.put("RESULT", "FAILED").put("MESSAGE", "KEY NOT FOUND");
        } else {
            answer.put("RESULT", "SUCCESSFUL").put("AGENTID", conf.getProperty("agentid", "1")).put("COLLECTMETRACKDATA", "true");
            JSONObject monitors = new JSONObject(Files.readString(new File(dir, "monitors.json").toPath()));
            if ("getmonitorconfig".equals(method)) {
                answer.put("DATA", monitors);
            } else {
                Path pushes = Files.createDirectories(new File(dir, "pushes").toPath());
                Files.write(pushes.resolve(System.currentTimeMillis() + "-" + method + ".txt"),
                        (rawQuery + "\n" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                if ("pushrumdata".equals(method)) {
                    answer.put("DATA", getCommands(dir, monitors, "true".equals(query.get("fetchall"))));
                }
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject getCommands(File dir, JSONObject monitors, boolean fetchAll) throws IOException {
        Path commandsFile = new File(dir, "commands.json").toPath();
        JSONObject commands = new JSONObject();
        if (Files.exists(commandsFile)) {
            commands = new JSONObject(Files.readString(commandsFile));
            Files.delete(commandsFile);
        }
        JSONObject data = new JSONObject();
        for (String list : COMMAND_LISTS) {
            data.put(list, commands.has(list) ? commands.getJSONArray(list) : new JSONArray());
        }
        JSONObject addUpdate = commands.has("ADDUPDATE") ? commands.getJSONObject("ADDUPDATE") : new JSONObject();
        if (fetchAll) {
            for (String appKey : monitors.keySet()) {
                addUpdate.put(appKey, monitors.get(appKey));
            }
        }
        return data.put("ADDUPDATE", addUpdate);
    }
}
