/*
 * Compresses in memory and returns the complete gzip stream as a byte array.
 */
package com.dorvilor.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips the UTF-8 bytes of a string, for the analytics upload.
 */
public class GZIPCompressor {
	public static byte[] compress(String string) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(string.getBytes(StandardCharsets.UTF_8));
		// close writes the remaining compressed data and the gzip trailer; reading the bytes
		// before it would give an incomplete stream.
		gzip.close();
		return out.toByteArray();
	}
}
