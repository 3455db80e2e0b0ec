// Stand-in for the outside library's ej.wadapps.admin.ApplicationOperationException.
package ej.wadapps.admin;

public class ApplicationOperationException extends Exception {
	public ApplicationOperationException(String message) {
		super(message);
	}

	public ApplicationOperationException(Throwable cause) {
		super(cause);
	}
}
