// Stand-in for the host's ej.kf.InvalidFormatException (not the real host).
package ej.kf;

public class InvalidFormatException extends Exception {
	InvalidFormatException(String message) {
		super(message);
	}
}
