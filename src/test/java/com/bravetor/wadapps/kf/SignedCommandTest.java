/*
 * Tests execute with signed commands built here in DER. A fresh RSA key pair is made once, and its
 * public key is written to a temporary file named by the system property that the unwrapper reads.
 * installCommand gives SEQUENCE { INTEGER 1, SEQUENCE { UTF8String id, UTF8String version }, OCTET
 * STRING JAR }, and wrapped frames it with a command identifier and a SHA256withRSA signature. The
 * tests cover progress names, pre-processing that returns null, replacing an identifier, and
 * rejected commands.
 */
package com.bravetor.wadapps.kf;

import static com.bravetor.wadapps.kf.Features.find;
import static com.bravetor.wadapps.kf.Features.jar;
import static com.bravetor.wadapps.kf.Features.manager;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationOperationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SignedCommandTest {

	private static KeyPair keys;

	@BeforeAll
	static void publishKey() throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// getEncoded of an RSA public key gives its X.509 SubjectPublicKeyInfo bytes, which are
		// written as they are.
		Path key = Files.createTempFile("public", ".der");
		Files.write(key, keys.getPublic().getEncoded());
		System.setProperty("com.bravetor.security.command.publicKey", key.toString());
	}

	/**
	 * Writes the tag byte, then the length, then the parts joined; e.g. der(0x02, {1}) gives 02 01
	 * 01.
	 */
	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			content.writeBytes(part);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		out.writeBytes(length(content.size()));
		out.writeBytes(content.toByteArray());
		return out.toByteArray();
	}

	private static byte[] length(int n) {
		// Short form below 128, else 0x82 followed by two big-endian bytes, which holds lengths up
		// to 65535; e.g. 300 gives 82 01 2C.
		return n < 0x80 ? new byte[] { (byte) n } : new byte[] { (byte) 0x82, (byte) (n >> 8), (byte) n };
	}

	private static byte[] installCommand(String id, String version) throws Exception {
		return der(0x30, der(0x02, new byte[] { 1 }),
				der(0x30, der(0x0C, id.getBytes(StandardCharsets.UTF_8)), der(0x0C, version.getBytes(StandardCharsets.UTF_8))),
				der(0x04, jar(id, version, null)));
	}

	private static byte[] sign(byte[] data) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data);
		return signature.sign();
	}

	/** The flag byte, the DER length, then SEQUENCE { commandId, command, signature }. */
	private static ByteArrayInputStream wrapped(int commandId, byte[] command, byte[] signature) {
		// Only the command bytes are signed; the command identifier lies outside the signature.
		byte[] signed = der(0x30, der(0x02, new byte[] { (byte) commandId }), der(0x04, command), der(0x04, signature));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.writeBytes(length(signed.length));
		out.writeBytes(signed);
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static void execute(byte[] command) throws Exception {
		manager().execute(wrapped(0, command, sign(command)));
	}

	@Test
	void executesSignedInstallCommand() throws Exception {
		List<String> tasks = new ArrayList<>();
		// Records the task and subtask names in the order the manager reports them.
		NullProgressMonitor monitor = new NullProgressMonitor() {
			@Override
			public void beginTask(String name, int totalWork) {
				tasks.add(name);
			}

			@Override
			public void subTask(String name) {
				tasks.add(name);
			}
		};
		byte[] command = installCommand("signed", "1.0");
		manager().execute(wrapped(0, command, sign(command)), monitor);

		assertEquals("1.0", find("signed").getVersion());
		assertEquals(List.of("Processing command", "Unwrapping command", "Installing signed application"), tasks);
	}

	@Test
	void executesWhenPreProcessingReturnsNoStream() throws Exception {
		// A separate manager whose pre-processing gives no stream must still install; the result
		// is looked up on that manager only.
		ApplicationsManagerKF notPersisting = new ApplicationsManagerKF() {
			@Override
			protected InputStream preProcessWrappedCommand(InputStream is, boolean persistent, int bytesRemaining,
					IProgressMonitor mon) {
				return null;
			}
		};
		byte[] command = installCommand("unpersisted", "1.0");
		notPersisting.execute(wrapped(0, command, sign(command)));
		assertTrue(Arrays.stream(notPersisting.getInstalledApplications())
				.anyMatch(a -> a.getIdentifier().equals("unpersisted")));
	}

	@Test
	void refusesOrReplacesSameIdentifierAndBadCommands() throws Exception {
		execute(installCommand("updated", "1.0"));
		Application old = find("updated");
		old.start();
		// By default an installed identifier is refused even with a new version; the property
		// allows replacing it.
		assertThrows(ApplicationOperationException.class, () -> execute(installCommand("updated", "2.0")));
		System.setProperty("com.bravetor.wadapps.allowUpdateOnInstall", "true");
		try {
			execute(installCommand("updated", "2.0"));
		} finally {
			// Cleared in finally so that other tests keep the default refusal.
			System.clearProperty("com.bravetor.wadapps.allowUpdateOnInstall");
		}
		// Replacing uninstalls the started old application and lists the new version.
		assertEquals(Application.State.UNINSTALLED, old.getState());
		assertEquals("2.0", find("updated").getVersion());

		byte[] command = installCommand("bad-signature", "1.0");
		byte[] changed = command.clone();
		// Flips the last bit of the command, inside its JAR bytes, while the signature covers the
		// original, so verification fails.
		changed[changed.length - 1] ^= 1;
		assertThrows(SecurityException.class, () -> manager().execute(wrapped(0, changed, sign(command))));
		byte[] wrongTag = command.clone();
		// 0x31 turns the outer SEQUENCE into a SET; the changed bytes are signed, so only the
		// format check fails.
		wrongTag[0] = 0x31;
		assertThrows(ApplicationOperationException.class, () -> execute(wrongTag));
		// A correctly signed command under identifier 1 is not supported.
		assertThrows(UnsupportedOperationException.class,
				() -> manager().execute(wrapped(1, command, sign(command))));
		assertNull(find("bad-signature"));
	}
}
