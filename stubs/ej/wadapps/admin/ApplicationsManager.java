// Stand-in for the outside library's ej.wadapps.admin.ApplicationsManager: the members the code uses.
package ej.wadapps.admin;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ApplicationsManager {
	Application install(InputStream inputStream, String applicationIdentifier, String applicationVersion)
			throws IOException, ApplicationOperationException;

	void execute(InputStream wrappedCommandInputStream) throws IOException, ApplicationOperationException;

	void execute(InputStream wrappedCommandInputStream, IProgressMonitor monitor)
			throws IOException, ApplicationOperationException;

	Application[] getInstalledApplications();

	Application getCurrentApplication();

	Application getApplication(Object object);
}
