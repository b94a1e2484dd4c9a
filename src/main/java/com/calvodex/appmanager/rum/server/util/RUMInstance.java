/*
 * Holds a randomly generated encryption key and keeps it on disk through Java serialization, with
 * the Externalizable hooks writing and reading only the key string. getNewInstance makes a fresh
 * key, write saves an instance to a file and read restores it, so a key generated once can be
 * reused across runs.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;

/**
 * Deserialization calls the implicit public no-argument constructor and then readExternal to fill
 * in the key.
 */
public class RUMInstance implements Externalizable {
	private static final long serialVersionUID = 7327144823583158936L;

	/**
	 * Alphabet for generated keys; each of the 20 key characters is drawn uniformly from it by
	 * SecureRandom.
	 */
	private static final char[] SYMBOLS = "ABCDEFGJKLMNPRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

	private String encryptionKey;

	private void setEncryptionKey(final String key) {
		this.encryptionKey = key;
	}

	public String getEncryptionKey() {
		return this.encryptionKey;
	}

	/**
	 * Writes the key as a single object, which readExternal must read back as the only object.
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(this.encryptionKey);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.encryptionKey = (String)in.readObject();
	}

	public static RUMInstance getNewInstance() {
		StringBuilder password = new StringBuilder();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 20; i++) {
			password.append(SYMBOLS[random.nextInt(SYMBOLS.length)]);
		}

		RUMInstance instanceConfig = new RUMInstance();
		instanceConfig.setEncryptionKey(password.toString());
		return instanceConfig;
	}

	/**
	 * The cast throws ClassCastException if the file holds a different serialized type.
	 */
	public static RUMInstance read(final String filePath) throws Exception {
		try (FileInputStream fis = new FileInputStream(filePath)) {
			try (ObjectInputStream ois = new ObjectInputStream(fis)) {
				return (RUMInstance)ois.readObject();
			}
		}
	}

	public static void write(final String filePath, final RUMInstance instanceConfig) throws Exception {
		try (FileOutputStream fos = new FileOutputStream(filePath)) {
			try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeObject(instanceConfig);
			}
		}
	}

}
