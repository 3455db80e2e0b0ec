// Stand-in for the outside library's ej.wadapps.admin.Application: the members the code uses.
package ej.wadapps.admin;

import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public interface Application {
	enum State {
		INSTALLED, STARTED, UNINSTALLED
	}

	InputStream getResourceAsStream(String name);

	String getProperty(String name);

	String getIdentifier();

	String getVersion();

	State getState();

	void install() throws ApplicationOperationException;

	void install(IProgressMonitor monitor) throws ApplicationOperationException;

	void start() throws ApplicationOperationException;

	void start(IProgressMonitor monitor) throws ApplicationOperationException;

	void stop() throws ApplicationOperationException;

	void uninstall() throws ApplicationOperationException;
}
