package com.zoho.wms.asyncweb.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the maker's web server (served by no registry), on the JDK's com.sun.net.httpserver.
 * Everything comes from the agent home (-Dserver.home):
 * conf/awsadapterconf.properties: webserver.port (HTTP), webengine.class, keystoreloader.class;
 * conf/sslservers.properties: name=port,domain,0 for each HTTPS server, its keystore given by the KeyStoreLoader;
 * conf/servlets.properties: path=servlet class. Other paths are files under webengine/default/webapps/ROOT.
 */
public class AsyncWebServerAdapter {

    private static final Logger LOGGER = Logger.getLogger(AsyncWebServerAdapter.class.getName());

    public static void initialize() throws Exception {
        File home = new File(System.getProperty("server.home", "."));
        Properties adapterConf = load(new File(home, "conf/awsadapterconf.properties"));
        ((AbstractWebEngine) create(adapterConf.getProperty("webengine.class"))).initializeEngine();

        Properties servletConf = load(new File(home, "conf/servlets.properties"));
        Map<String, HttpServlet> servlets = new HashMap<>();
        for (String path : servletConf.stringPropertyNames()) {
            servlets.put(path, (HttpServlet) create(servletConf.getProperty(path)));
        }
        Path root = new File(home, "webengine/default/webapps/ROOT").toPath().toAbsolutePath().normalize();
        HttpHandler handler = exchange -> handle(exchange, servlets, root);

        start(HttpServer.create(new InetSocketAddress(Integer.parseInt(adapterConf.getProperty("webserver.port"))), 0), handler);

        Properties sslServers = load(new File(home, "conf/sslservers.properties"));
        if (sslServers.isEmpty()) {
            return;
        }
        KeyStoreLoader keyStoreLoader = (KeyStoreLoader) create(adapterConf.getProperty("keystoreloader.class"));
        for (String name : sslServers.stringPropertyNames()) {
            try {
                File keyStoreFile = new File(keyStoreLoader.getKeyStoreName(name));
                if (!keyStoreFile.isAbsolute()) {
                    keyStoreFile = new File(home, keyStoreFile.getPath());
                }
                char[] keyPass = keyStoreLoader.getKeyStorePass(name).toCharArray();
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(KeyStore.getInstance(keyStoreFile, keyPass), keyPass);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(sslServers.getProperty(name).split(",")[0].trim())), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
                start(server, handler);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "HTTPS server " + name + " not started :: " + ex);
            }
        }
    }

    private static void start(HttpServer server, HttpHandler handler) {
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        LOGGER.log(Level.INFO, "Web server listening on port " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange, Map<String, HttpServlet> servlets, Path root) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            HttpServlet servlet = servlets.get(path);
            if (servlet != null) {
                servlet.service(new HttpRequest(exchange), new HttpResponse(exchange));
                return;
            }
            Path file = root.resolve(path).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] content = Files.readAllBytes(file);
                String contentType = URLConnection.guessContentTypeFromName(file.toString());
                if (contentType != null) {
                    exchange.getResponseHeaders().set("Content-Type", contentType);
                }
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                exchange.getResponseBody().write(content);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Request " + exchange.getRequestURI() + " failed", ex);
        } finally {
            exchange.close();
        }
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }
}
