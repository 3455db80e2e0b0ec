// Stand-in for the outside library's com.bravetor.security.command.Command: an unwrapped command.
package com.bravetor.security.command;

import java.io.InputStream;

public class Command {
	private final int commandId;
	private final InputStream commandInputStream;

	public Command(int commandId, InputStream commandInputStream) {
		this.commandId = commandId;
		this.commandInputStream = commandInputStream;
	}

	public int getCommandId() {
		return this.commandId;
	}

	public InputStream getCommandInputStream() {
		return this.commandInputStream;
	}
}
