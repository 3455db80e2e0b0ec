// Stand-in for the outside library's com.bravetor.security.command.CommandUnwrapper.
package com.bravetor.security.command;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public interface CommandUnwrapper {
	Command unwrapCommand(InputStream signedCommand, IProgressMonitor monitor) throws IOException;
}
