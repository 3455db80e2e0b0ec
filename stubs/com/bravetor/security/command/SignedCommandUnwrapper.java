// Stand-in for the outside library's command unwrapper: reads SEQUENCE { INTEGER commandId, OCTET STRING
// command, OCTET STRING signature } and checks the SHA256withRSA signature of the command with the X.509
// public key in the file that the system property com.bravetor.security.command.publicKey names.
package com.bravetor.security.command;

import com.bravetor.security.util.DerFormatException;
import com.bravetor.security.util.DerInputStreamHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.eclipse.core.runtime.IProgressMonitor;

public class SignedCommandUnwrapper implements CommandUnwrapper {
	private static final String PUBLIC_KEY = "com.bravetor.security.command.publicKey";

	@Override
	public Command unwrapCommand(InputStream in, IProgressMonitor monitor) throws IOException {
		int id;
		byte[] command;
		byte[] signature;
		try {
			DerInputStreamHelper.expectTag((byte) 0x30, in);
			id = DerInputStreamHelper.readInteger(in);
			command = DerInputStreamHelper.readBytes(in, DerInputStreamHelper.expectTag((byte) 0x04, in));
			signature = DerInputStreamHelper.readBytes(in, DerInputStreamHelper.expectTag((byte) 0x04, in));
		} catch (DerFormatException e) {
			throw new InvalidCommandFormatException(e);
		}
		String keyFile = System.getProperty(PUBLIC_KEY);
		if (keyFile == null) {
			throw new SecurityException("No public key: set " + PUBLIC_KEY);
		}
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(Paths.get(keyFile)))));
			verifier.update(command);
			if (!verifier.verify(signature)) {
				throw new SecurityException("Bad command signature");
			}
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e);
		}
		return new Command(id, new ByteArrayInputStream(command));
	}
}
