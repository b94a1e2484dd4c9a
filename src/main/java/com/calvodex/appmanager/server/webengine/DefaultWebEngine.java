/*
 * Supplies an empty initializeEngine hook, so this engine adds no setup of its own to
 * AbstractWebEngine.
 */
package com.calvodex.appmanager.server.webengine;

import com.zoho.wms.asyncweb.server.AbstractWebEngine;

public class DefaultWebEngine extends AbstractWebEngine {

    @Override
    public void initializeEngine() {

    }
}
