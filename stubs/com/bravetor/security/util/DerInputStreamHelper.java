// Stand-in for the outside library's com.bravetor.security.util.DerInputStreamHelper: reads DER values.
package com.bravetor.security.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class DerInputStreamHelper {
	private DerInputStreamHelper() {
	}

	/** Short form, or long form on one to four bytes. */
	public static int readDERLength(InputStream in) throws IOException, DerFormatException {
		int first = read(in);
		if (first < 0x80) {
			return first;
		}
		int n = first & 0x7F;
		if (n == 0 || n > 4) {
			throw new DerFormatException("Unsupported DER length form " + first);
		}
		int len = 0;
		for (int i = 0; i < n; i++) {
			len = (len << 8) | read(in);
		}
		if (len < 0) {
			throw new DerFormatException("DER length too large");
		}
		return len;
	}

	/** Reads the tag, then returns the length that follows it. */
	public static int expectTag(byte tag, InputStream in) throws IOException, DerFormatException {
		int t = read(in);
		if (t != (tag & 0xFF)) {
			throw new DerFormatException("Expected tag " + (tag & 0xFF) + ", got " + t);
		}
		return readDERLength(in);
	}

	public static int readInteger(InputStream in) throws IOException, DerFormatException {
		int len = expectTag((byte) 0x02, in);
		if (len == 0 || len > 4) {
			throw new DerFormatException("Unsupported INTEGER length " + len);
		}
		byte[] b = readBytes(in, len);
		int value = b[0]; // sign-extended
		for (int i = 1; i < len; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	public static String readUTF8String(InputStream in) throws IOException, DerFormatException {
		return new String(readBytes(in, expectTag((byte) 0x0C, in)), StandardCharsets.UTF_8);
	}

	public static byte[] readBytes(InputStream in, int len) throws IOException {
		byte[] b = in.readNBytes(len);
		if (b.length < len) {
			throw new EOFException();
		}
		return b;
	}

	private static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
