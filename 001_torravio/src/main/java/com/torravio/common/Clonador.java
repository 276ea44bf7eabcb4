/*
 * Makes a deep copy by writing the object graph to an in-memory byte array with Java serialization
 * and reading it back at once, so every object reachable from the argument must be Serializable.
 */
package com.torravio.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Copia profunda de objetos serializables
 */
public final class Clonador {

	private Clonador() {
	}

	public static Object clonar(Object pObject) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeObject(pObject);
		// Closing flushes the buffered object stream, so the byte array is complete before it is
		// read back.
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray()));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
