package com.zoho.wms.asyncweb.server;

/**
 * Stand-in for the web server's keystore hook (the real one is the maker's, served by no registry):
 * gives the keystore file and its password of each HTTPS server named in conf/sslservers.properties.
 */
public interface KeyStoreLoader {

    String getKeyStoreName(String servername);

    String getKeyStorePass(String servername);
}
