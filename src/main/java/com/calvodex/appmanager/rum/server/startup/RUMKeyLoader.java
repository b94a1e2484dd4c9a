/*
 * Supplies the async web server with a keystore name and password, both read from the properties
 * that Util returns when each loader instance is created; the server name argument is not used.
 */
package com.calvodex.appmanager.rum.server.startup;

import com.calvodex.appmanager.rum.server.util.Util;
import com.zoho.wms.asyncweb.server.KeyStoreLoader;

import java.util.Properties;

/**
 * loading the Keystore details.
 *
 */
public class RUMKeyLoader implements KeyStoreLoader{
	Properties keystoreDetails = Util.getKeyStoreDetails();

	@Override
	public String getKeyStoreName(String servername) {
		return keystoreDetails.getProperty("keystore");
	}

	@Override
	public String getKeyStorePass(String servername) {
		return keystoreDetails.getProperty("keypass");
	}
}
