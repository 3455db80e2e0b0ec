// One short example of the library: installs the feature JARs and executes the wrapped signed commands
// given as arguments, then starts every installed application and prints it.
import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationsManager;

import java.io.FileInputStream;
import java.io.InputStream;

public class Example {
	public static void main(String[] args) {
		ApplicationsManager manager = ServiceLoaderFactory.getServiceLoader().getService(ApplicationsManager.class);
		for (String file : args) {
			try (InputStream in = new FileInputStream(file)) {
				if (file.endsWith(".jar")) {
					manager.install(in, null, null);
				} else {
					manager.execute(in);
				}
			} catch (Exception e) {
				System.out.println(file + ": " + e);
			}
		}
		for (Application application : manager.getInstalledApplications()) {
			try {
				application.start();
			} catch (Exception e) {
				System.out.println(application.getIdentifier() + ": " + e);
			}
			System.out.println(application.getIdentifier() + " " + application.getVersion() + " "
					+ application.getState());
		}
	}
}
