package com.bravetor.wadapps.kf;

import static com.bravetor.wadapps.kf.Features.install;
import static com.bravetor.wadapps.kf.Features.jar;
import static com.bravetor.wadapps.kf.Features.manager;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ej.kf.Kernel;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationOperationException;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class ApplicationsManagerKFTest {

	private static boolean listed(String identifier) {
		return Arrays.stream(manager().getInstalledApplications()).anyMatch(a -> a.getIdentifier().equals(identifier));
	}

	private static boolean loaded(String name) {
		return Arrays.stream(Kernel.getAllLoadedFeatures()).anyMatch(f -> f.getName().equals(name));
	}

	@Test
	void installsUnsignedApplicationOnlyWhenAllowedAndMatching() throws Exception {
		System.clearProperty("com.bravetor.wadapps.allowUnsignedCommands");
		assertThrows(ApplicationOperationException.class,
				() -> manager().install(new ByteArrayInputStream(jar("j1", "1.0", null)), null, null));
		System.setProperty("com.bravetor.wadapps.allowUnsignedCommands", "true");

		Application app = manager().install(new ByteArrayInputStream(jar("j1", "1.0", null)), "j1", "1.0");
		assertEquals("j1", app.getIdentifier());
		assertEquals("1.0", app.getVersion());
		assertEquals(Application.State.INSTALLED, app.getState());

		assertThrows(ApplicationOperationException.class,
				() -> manager().install(new ByteArrayInputStream(jar("j1-id", "1.0", null)), "other", null));
		assertThrows(ApplicationOperationException.class,
				() -> manager().install(new ByteArrayInputStream(jar("j1-version", "1.0", null)), null, "2.0"));
		assertFalse(loaded("j1-id") || loaded("j1-version"));
	}

	@Test
	void listsInstalledApplications() throws Exception {
		Application app = install("j3", null);
		assertTrue(listed("j3"));
		app.uninstall();
		assertFalse(listed("j3"));
	}

	@Test
	void followsLifeCycle() throws Exception {
		Application app = install("j5", null);
		app.start();
		assertEquals(Application.State.STARTED, app.getState());
		app.stop();
		assertEquals(Application.State.INSTALLED, app.getState());
		app.uninstall();
		assertEquals(Application.State.UNINSTALLED, app.getState());
		assertThrows(IllegalStateException.class, app::start);

		Application kernel = manager().getCurrentApplication();
		assertEquals(Application.State.STARTED, kernel.getState());
		assertThrows(UnsupportedOperationException.class, kernel::start);
	}
}
