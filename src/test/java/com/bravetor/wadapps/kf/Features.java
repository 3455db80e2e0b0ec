/*
 * Test helpers shared by the test classes. jar builds an in-memory feature JAR whose manifest
 * carries Feature-Name, Feature-Version and, when given, Feature-Entry, and copies class files
 * from the class path. install builds one at version 1.0, allows unsigned commands JVM-wide and
 * installs it without identifier or version checks. find scans the manager's installed
 * applications.
 */
package com.bravetor.wadapps.kf;

import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationsManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Builds feature JARs for the tests and installs them through the manager that the kernel finds.
 */
final class Features {

	static ApplicationsManager manager() {
		return ServiceLoaderFactory.getServiceLoader().getService(ApplicationsManager.class);
	}

	/** The installed application of that identifier, or null. */
	static Application find(String identifier) {
		return Arrays.stream(manager().getInstalledApplications()).filter(a -> a.getIdentifier().equals(identifier))
				.findFirst().orElse(null);
	}

	/** A feature JAR holding the entry, when not null, and the other given test classes. */
	static byte[] jar(String name, String version, Class<?> entry, Class<?>... classes) throws IOException {
		Manifest manifest = new Manifest();
		Attributes a = manifest.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Feature-Name", name);
		a.putValue("Feature-Version", version);
		if (entry != null) {
			a.putValue("Feature-Entry", entry.getName());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(out, manifest)) {
			if (entry != null) {
				// The entry class is written first; passing it again in classes would make
				// JarOutputStream fail with a duplicate-entry ZipException.
				addClass(jar, entry);
			}
			for (Class<?> c : classes) {
				addClass(jar, c);
			}
		}
		return out.toByteArray();
	}

	private static void addClass(JarOutputStream jar, Class<?> c) throws IOException {
		// Binary name to resource path: com.bravetor.wadapps.kf.SharedRegistryKFTest$Impl becomes
		// com/bravetor/wadapps/kf/SharedRegistryKFTest$Impl.class.
		String path = c.getName().replace('.', '/') + ".class";
		jar.putNextEntry(new JarEntry(path));
		try (InputStream in = c.getClassLoader().getResourceAsStream(path)) {
			in.transferTo(jar);
		}
	}

	static Application install(String name, Class<?> entry, Class<?>... classes) throws Exception {
		// This is set and never cleared, so unsigned installs stay allowed for every later test in
		// the JVM.
		System.setProperty("com.bravetor.wadapps.allowUnsignedCommands", "true");
		return manager().install(new ByteArrayInputStream(jar(name, "1.0", entry, classes)), null, null);
	}
}
