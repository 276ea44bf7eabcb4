/*
 * Reads a whole file into memory in one call and decodes its bytes as UTF-8.
 */
package com.torravio.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FileHelper {

	private FileHelper() {
	}

	public static String readFile(String pPath) throws IOException {
		return new String(Files.readAllBytes(Paths.get(pPath)), "UTF-8");
	}
}
