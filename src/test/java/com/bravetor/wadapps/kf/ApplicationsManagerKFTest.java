/*
 * Tests the manager that ServiceLoaderFactory gives, using feature JARs that Features builds. All
 * tests share that manager and the kernel, so each installs its features under its own name, and
 * the allowUnsignedCommands property set here stays set for later tests. Entry goes into a feature
 * and, when the feature starts, records an object it made and the current application in static
 * fields for the tests to inspect.
 */
package com.bravetor.wadapps.kf;

import static com.bravetor.wadapps.kf.Features.find;
import static com.bravetor.wadapps.kf.Features.install;
import static com.bravetor.wadapps.kf.Features.jar;
import static com.bravetor.wadapps.kf.Features.manager;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.kf.Kernel;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationOperationException;
import ej.wadapps.admin.ApplicationsManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class ApplicationsManagerKFTest {

	private static final String PROPERTIES = "/properties/settings.application.system.properties";

	/**
	 * Written only by Entry.run while a started feature runs it; the values persist across tests.
	 */
	public static Object started;
	public static Application current;

	/** Feature code: keeps an object of the feature and the application that it finds. */
	public static class Entry implements Runnable {
		@Override
		public void run() {
			started = this;
			current = ServiceLoaderFactory.getServiceLoader().getService(ApplicationsManager.class)
					.getCurrentApplication();
		}
	}

	/**
	 * Asks the kernel rather than the manager, so it shows a feature is gone even if the manager
	 * never listed it.
	 */
	private static boolean loaded(String name) {
		return Arrays.stream(Kernel.getAllLoadedFeatures()).anyMatch(f -> f.getName().equals(name));
	}

	@Test
	void installsUnsignedApplicationOnlyWhenAllowedAndMatching() throws Exception {
		// With the property cleared, an unsigned install must be refused.
		System.clearProperty("com.bravetor.wadapps.allowUnsignedCommands");
		assertThrows(ApplicationOperationException.class,
				() -> manager().install(new ByteArrayInputStream(jar("unsigned", "1.0", null)), null, null));
		System.setProperty("com.bravetor.wadapps.allowUnsignedCommands", "true");

		// Identifier and version equal the manifest's Feature-Name and Feature-Version, so the
		// check passes and the feature stays INSTALLED.
		Application app = manager().install(new ByteArrayInputStream(jar("unsigned", "1.0", null)), "unsigned", "1.0");
		assertEquals("unsigned", app.getIdentifier());
		assertEquals("1.0", app.getVersion());
		assertEquals(Application.State.INSTALLED, app.getState());

		// Manifest name wrong-id against requested "other", then version 1.0 against 2.0 with any
		// identifier; both must fail and leave nothing loaded.
		assertThrows(ApplicationOperationException.class,
				() -> manager().install(new ByteArrayInputStream(jar("wrong-id", "1.0", null)), "other", null));
		assertThrows(ApplicationOperationException.class,
				() -> manager().install(new ByteArrayInputStream(jar("wrong-version", "1.0", null)), null, "2.0"));
		assertFalse(loaded("wrong-id") || loaded("wrong-version"));
	}

	@Test
	void listsInstalledApplications() throws Exception {
		Application app = install("listed", null);
		assertSame(app, find("listed"));
		// Uninstalling through the application fires the manager's state listener, which removes
		// it from the installed list.
		app.uninstall();
		assertNull(find("listed"));
	}

	@Test
	void followsLifeCycle() throws Exception {
		Application app = install("cycle", null);
		app.start();
		assertEquals(Application.State.STARTED, app.getState());
		app.stop();
		assertEquals(Application.State.INSTALLED, app.getState());
		app.uninstall();
		assertEquals(Application.State.UNINSTALLED, app.getState());
		assertThrows(IllegalStateException.class, app::start);

		// Called from test code, outside any feature, so the kernel's own application comes back,
		// STARTED and not startable.
		Application kernel = manager().getCurrentApplication();
		assertEquals(Application.State.STARTED, kernel.getState());
		assertThrows(UnsupportedOperationException.class, kernel::start);
	}

	@Test
	void findsApplications() throws Exception {
		assertEquals(Kernel.getInstance().getName(), manager().getCurrentApplication().getIdentifier());
		Application app = install("found", Entry.class);
		app.start();
		assertSame(app, current);
		assertSame(app, manager().getApplication(started));
		// A kernel-owned proxy to the feature's object still maps to the feature, while a proxy to
		// null maps to no application.
		assertSame(app, manager().getApplication(Kernel.newProxy(started, Kernel.getInstance())));
		assertNull(manager().getApplication(Kernel.newProxy(null, Kernel.getInstance())));
	}

	@Test
	void readsResourcesAndPropertiesOfStartedApplications() throws Exception {
		Application app = install("settings", null);
		// Properties and resources are readable only while the application is started.
		assertThrows(IllegalStateException.class, () -> app.getProperty("greeting"));
		assertThrows(IllegalStateException.class, () -> app.getResourceAsStream(PROPERTIES));
		app.start();
		assertEquals("hello", app.getProperty("greeting"));
		assertNull(app.getProperty("missing"));
		try (InputStream in = app.getResourceAsStream(PROPERTIES)) {
			// The resource must match, byte for byte, the same path read from the test class path.
			assertArrayEquals(getClass().getResourceAsStream(PROPERTIES).readAllBytes(), in.readAllBytes());
		}
		// a kernel.application.system.properties is on the class path too, but the kernel reads none
		assertNull(manager().getCurrentApplication().getProperty("greeting"));
	}
}
