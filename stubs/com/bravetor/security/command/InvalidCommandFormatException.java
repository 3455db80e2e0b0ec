// Stand-in for the outside library's com.bravetor.security.command.InvalidCommandFormatException.
package com.bravetor.security.command;

import java.io.IOException;

public class InvalidCommandFormatException extends IOException {
	public InvalidCommandFormatException(Throwable cause) {
		super(cause);
	}
}
