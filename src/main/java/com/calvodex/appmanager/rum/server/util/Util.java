/*
 * Provides file and network helpers: loading and saving properties files under the server's conf
 * folder, resolving the keystore password, and finding a free local port. getKeyStoreDetails reads
 * the keystore properties and sends the password through readEncryptedKey. That method either
 * decrypts a stored encrypted value or encrypts a plain one, using the key from getEncryptionKey,
 * and the properties file is rewritten after a conversion. getEncryptionKey creates and saves the
 * instance key file on first use, so later calls return the same key.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

public class Util {

	/**
	 * Resolved from the server.home system property when the class loads, so that property must be
	 * set before Util is first used.
	 */
	private static final String CONF_FOLDER = System.getProperty("server.home") + File.separator + "conf" + File.separator;
	private static final String KEYSTORE_PROPERTIES_FILE = CONF_FOLDER + "sslcerts" + File.separator + "rumagent.properties";
	private static final String RUM_INSTANCE_FILE = CONF_FOLDER + "ruminstance.ser";
	public static final String INSTALL_TIME_FILE = CONF_FOLDER + "InstallTimeLog.properties";

	public static boolean isEmpty(String value) {
		// The literal string "null" also counts as empty.
		return (value == null || "".equals(value) || "null".equals(value));
	}

	public static Properties getKeyStoreDetails() {
		Properties keystoreDetails = new Properties();

		// Stays empty if the file or the key cannot be read, so the result always has a keypass
		// entry.
		String keypass = "";

		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(new File(KEYSTORE_PROPERTIES_FILE));

			Properties sslCertProps = new Properties();
			sslCertProps.load(fis);

			keystoreDetails.setProperty("keystore", sslCertProps.getProperty("keystore"));

			Properties keyprops = readEncryptedKey(sslCertProps, "keypass", "encryptedkeypass");
			keypass = keyprops.getProperty("value");
			// After a plain keypass has been encrypted, the file is saved again, so the plain
			// entry is removed from disk.
			if (Boolean.parseBoolean(keyprops.getProperty("rewrite"))) {
				fos = new FileOutputStream(KEYSTORE_PROPERTIES_FILE);
				sslCertProps.store(fos, null);
			}
		} catch (Exception ex) {
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}
		finally{
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					RUMLog.log("STDERR", LogConstants.getStackTrace(e));
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					RUMLog.log("STDERR", LogConstants.getStackTrace(e));
				}
			}
		}
		keystoreDetails.setProperty("keypass", keypass);

		return keystoreDetails;
	}

	public static String getEncryptionKey() {
		RUMInstance rumInstance = null;
		String key = null;
		try {
			// On any failure the exception is printed and null is returned.
			if (new File(RUM_INSTANCE_FILE).exists()) {
				rumInstance = RUMInstance.read(RUM_INSTANCE_FILE);
			} else {
				rumInstance = RUMInstance.getNewInstance();
				RUMInstance.write(RUM_INSTANCE_FILE, rumInstance);
			}
			key = rumInstance.getEncryptionKey();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return key;
	}

	/**
	 * Returns "value" and "rewrite" entries. If encryptedKeyName is set, its decryption becomes
	 * the value and rewrite stays false. Otherwise a plain value under keyname is encrypted,
	 * stored under encryptedKeyName and removed from props, and rewrite becomes true. If
	 * encryption gives an empty result, value stays empty and props is unchanged.
	 */
	protected static Properties readEncryptedKey(Properties props, String keyname, String encryptedKeyName) {
		Properties toReturn = new Properties();
		String keyvalue = "";
		boolean rewrite = false;

		String encryptionKey = getEncryptionKey();

		String value = props.getProperty(encryptedKeyName);
		if (isEmpty(value)) {
			value = props.getProperty(keyname);
			if (!isEmpty(value)) {
				// Double quotes are stripped from the API key before it is encrypted.
				if ("apm.apikey".equals(keyname)) {
					value = value.replace("\"", "");
				}
				String encryptedKey = AES256Util.encrypt(value, encryptionKey);
				if (!isEmpty(encryptedKey)) {
					props.setProperty(encryptedKeyName, encryptedKey);
					props.remove(keyname);
					rewrite = true;
					keyvalue = value;
				}
			} else {
				RUMLog.log("STDOUT", " Util :: readEncryptedKey() :: " + keyname + " is Empty!");
			}
		} else {
			keyvalue = AES256Util.decrypt(value, encryptionKey);
		}

		toReturn.setProperty("value", keyvalue);
		toReturn.setProperty("rewrite", (rewrite + ""));

		return toReturn;
	}

	/**
	 * Binding a ServerSocket is the test: any IOException counts as occupied, and a socket that
	 * binds is closed right away.
	 */
	protected static boolean isPortOccupied(int port) {
		ServerSocket ss = null;
		try {
			ss = new ServerSocket(port);
			ss.setSoTimeout(10);
		} catch (IOException e) {
			return true;
		} finally {
			try {
				if (ss != null) {
					ss.close();
				}
			} catch (Exception e) {
				RUMLog.log("STDERR",LogConstants.getStackTrace(e));
			}
		}

		return false;
	}

	/**
	 * Tries the ten ports after the given one. A non-positive start becomes 1024, so ports 1025 to
	 * 1034 are tried. If none is free, the last port tried is returned.
	 */
	protected static int getAvailablePort(int port) {
		if (port <= 0) {
			port = 1024;
		}

		int retrycount = 0;
		while (retrycount < 10) {
			retrycount++;
			port++;
			if (!isPortOccupied(port)) {
				return port;
			}
		}
		return port;
	}

	/**
	 * Returns an empty Properties object when the file is missing or unreadable; the error is
	 * logged, not thrown.
	 */
	protected static Properties readProperties(String filename) {
		Properties toread = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(filename));
			toread.load(fis);
		} catch (Exception e) {
			RUMLog.log("STDERR",LogConstants.getStackTrace(e));
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					RUMLog.log("STDERR",LogConstants.getStackTrace(e));
				}
			}
		}
		return toread;
	}

	/**
	 * Replaces the file's contents; failures are logged and not reported to the caller.
	 */
	protected static void writeProperties(Properties towrite, String filename) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(filename));
			towrite.store(fos, null);
		} catch (Exception ex) {
			RUMLog.log("STDERR",LogConstants.getStackTrace(ex));
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					RUMLog.log("STDERR",LogConstants.getStackTrace(e));
				}
			}
		}
	}

}
