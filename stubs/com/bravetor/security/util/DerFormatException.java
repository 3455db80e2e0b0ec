// Stand-in for the outside library's com.bravetor.security.util.DerFormatException.
package com.bravetor.security.util;

public class DerFormatException extends Exception {
	public DerFormatException(String message) {
		super(message);
	}
}
