package com.zoho.wms.asyncweb.server.http;

/**
 * Stand-in for the web server's servlet type (the real one is the maker's, served by no registry).
 */
public abstract class HttpServlet {

    public abstract void service(HttpRequest request, HttpResponse response) throws Exception;
}
