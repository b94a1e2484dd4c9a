package com.zoho.wms.asyncweb.server;

/**
 * Stand-in for the web server's engine type (the real one is the maker's, served by no registry).
 * The web server creates the engine named in conf/awsadapterconf.properties and initializes it once.
 */
public abstract class AbstractWebEngine {

    public abstract void initializeEngine();
}
