package us.calvofen.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object into a string that can be kept in SharedPreferences, and back.
 * Each byte is written as two letters from 'a' to 'p' (high half first).
 */
public class ObjectSerializer {

	public static String serialize(Serializable obj) throws IOException {
		if (obj == null) {
			return "";
		}
		ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
		ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
		objStream.writeObject(obj);
		objStream.close();
		return encodeBytes(serialObj.toByteArray());
	}

	/**
	 * A null or empty string gives null.
	 */
	public static Object deserialize(String str) throws IOException {
		if (str == null || str.length() == 0) {
			return null;
		}
		ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeBytes(str));
		ObjectInputStream objStream = new ObjectInputStream(serialObj);
		try {
			return objStream.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Deserialization error: " + e.getMessage());
		} finally {
			objStream.close();
		}
	}

	private static String encodeBytes(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			builder.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
			builder.append((char) ((bytes[i] & 0xF) + 'a'));
		}
		return builder.toString();
	}

	private static byte[] decodeBytes(String str) {
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i += 2) {
			char c = str.charAt(i);
			bytes[i / 2] = (byte) ((c - 'a') << 4);
			c = str.charAt(i + 1);
			bytes[i / 2] += (c - 'a');
		}
		return bytes;
	}
}
