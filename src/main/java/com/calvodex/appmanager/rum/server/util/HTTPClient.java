/*
 * Sends HTTP requests to the APM server over HTTPS using the Apache HttpClient 5 classic API.
 * Calls must follow this order: construct with a URL, call createClient, then doPost or doGet, and
 * only then getResponseCode or getResponse. Each request stores its response in the instance,
 * fully buffered, and closes it, so the status and body can still be read afterwards. When a proxy
 * with a username is configured, getRequestConfig closes the client and replaces it with one that
 * carries the proxy credentials, so the request runs on that replacement client.
 */
package com.calvodex.appmanager.rum.server.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.BufferedHttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.ssl.SSLContexts;

/**
 * Http Client util class to send requests to the APM server.
 *
 */
@SuppressWarnings("deprecation")
public class HTTPClient {

    /**
     * Used as the request URI for every POST and GET made by this instance.
     */
    private String url = "";
    private CloseableHttpClient client = null;
    /**
     * Holds the last executed response and is null until doPost or doGet completes, so reading the
     * code or body before a request throws NullPointerException.
     */
    private CloseableHttpResponse response = null;

    /**
     * Creates a HTTP Client for the given url.
     *
     * @param url to which the request has to be sent
     */
    public HTTPClient(String url) {
        this.url = url;
    }

    /**
     * Create Closeable HttpClient with the default certificate and host name verification.
     */
    public void createClient() throws Exception {
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        // The system default SSL context uses the JVM's default trust and key material.
        SSLContext sslContext = SSLContexts.createSystemDefault();

        SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory (sslContext);
        // Only the "https" scheme is registered, so the pooled connection manager can open only
        // HTTPS connections.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("https", socketFactory).build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        clientBuilder.setConnectionManager(connectionManager);
        client = clientBuilder.build();
    }

    /**
     * Makes a HTTP POST with given parameters
     *
     * @param entity HTTPPost entity
     */
    public void doPost(HttpEntity entity) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setHeader("Accept","*/*");
        // The target is always the configured APM host and HTTPS port, passed to execute together
        // with the request.
        HttpHost target = new HttpHost("https", Constants.getApmHost(), Constants.getApmHttpsPort());
        // Proxy settings are applied only when the proxy host is non-empty and the proxy port is
        // positive.
        if(Constants.getProxyHost() != null && Constants.getProxyHost().length() > 0 && Constants.getProxyPort() > 0) {
            post.setConfig(getRequestConfig());
        }
        if (entity != null) {
            post.setEntity(entity);
        }
        response = client.execute( target, post);
        // BufferedHttpEntity reads the whole body into memory, which is why getResponse can still
        // read it after close below.
        response.setEntity(response.getEntity() != null ? new BufferedHttpEntity(response.getEntity()) : null);
        response.close();
    }

    /**
     * Makes a HTTP POST with url encoded form entity.
     *
     * @param params HashMap of the parameters
     */
    public void doPost(HashMap<String, String> params) throws Exception {
        // The capacity of 2 is only an initial size; the list grows to hold every entry in the
        // map.
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>(2);
        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            paramsList.add(new BasicNameValuePair( key, params.get(key)));
        }
        doPost(new UrlEncodedFormEntity( paramsList));
    }

    /**
     * Get method.
     */
    public void doGet() throws Exception {
        HttpGet get = new HttpGet( url);
        HttpHost target = new HttpHost("https", Constants.getApmHost(), Constants.getApmHttpsPort());
        if(Constants.getProxyHost() != null && Constants.getProxyHost().length() > 0 && Constants.getProxyPort() > 0) {
            get.setConfig(getRequestConfig());
        }
        response = client.execute( target, get);
        response.setEntity(response.getEntity() != null ? new BufferedHttpEntity(response.getEntity()) : null);
        response.close();
    }

    /**
     * Must run after createClient, because it closes the current client. With a proxy username,
     * the new client is built with HttpClients.custom() and not with the HTTPS-only pool from
     * createClient, and this happens again on every proxied request.
     */
    private RequestConfig getRequestConfig() throws Exception {
        HttpHost proxy = new HttpHost(Constants.getProxyScheme(), Constants.getProxyHost(), Constants.getProxyPort());
        RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
        if(Constants.getProxyUsername() != null && Constants.getProxyUsername().length() > 0){
            BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(Constants.getProxyUsername(), Constants.getProxyPassword().toCharArray()));
            client.close();
            client = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
        }
        return config;
    }

    /**
     * Returns the response code of the HTTP method executed.
     *
     * @return the response code.
     * @throws Exception cannot find the response.
     */
    public int getResponseCode() throws Exception {
        // Returns the status code of the most recent doPost or doGet.
        return response.getCode();
    }

    /**
     * Returns the response of the HTTP method executed.
     *
     * @return the response.
     * @throws Exception cannot find the response.
     */
    public String getResponse() throws Exception {
        HttpEntity entity = response.getEntity();
        // The entity is buffered and repeatable, so this can be called more than once for the same
        // response.
        return EntityUtils.toString( entity);
    }
}
