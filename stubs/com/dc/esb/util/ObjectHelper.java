package com.dc.esb.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stand-in for the bus platform's object helper: Java serialisation to and from bytes, and the
 * class and package names the bus reads from serialised bytes and classes.
 */
public class ObjectHelper {

	public static byte[] objectToByteArray(Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			out.close();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Object byteArrayToObject(byte[] bytes) {
		try {
			return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** True when the bytes start with the Java serialisation stream header (AC ED 00 05). */
	public static boolean isSerializableByte(byte[] bytes) {
		return bytes != null && bytes.length > 4 && (bytes[0] & 0xff) == 0xac && (bytes[1] & 0xff) == 0xed
				&& bytes[2] == 0 && bytes[3] == 5;
	}

	/** The class name of the object serialised in the bytes, or null when they hold no object. */
	public static String getPackageName(byte[] bytes) {
		if (!isSerializableByte(bytes) || bytes.length < 8 || bytes[4] != 0x73 || bytes[5] != 0x72) {
			return null;
		}
		int len = ((bytes[6] & 0xff) << 8) | (bytes[7] & 0xff);
		if (bytes.length < 8 + len) {
			return null;
		}
		try {
			return new String(bytes, 8, len, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The package of the class (of the element class for arrays; java.lang for primitives). */
	public static String getPackageName(Class<?> c) {
		while (c.isArray()) {
			c = c.getComponentType();
		}
		if (c.isPrimitive()) {
			return "java.lang";
		}
		int dot = c.getName().lastIndexOf('.');
		return dot < 0 ? "" : c.getName().substring(0, dot);
	}

	/**
	 * True for the packages the bus knows itself (the JDK's and the platform's com.dc.*, such as
	 * CompositeData), whose objects stay objects in a message; others are carried as bytes.
	 */
	public static boolean isDefautPackage(String packageName) {
		return packageName != null
				&& (packageName.startsWith("java.") || packageName.startsWith("javax.") || packageName.startsWith("com.dc."));
	}
}
