package com.bravetor.wadapps.kf;

import com.bravetor.security.command.InvalidCommandFormatException;
import com.bravetor.security.util.DerFormatException;
import com.bravetor.security.util.DerInputStreamHelper;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class for signed commands.
 */
class SignedCommandHelper {
	/**
	 * The only command identifier execute accepts. Any other value is rejected.
	 */
	public static final int INSTALL_COMMAND_IDENTIFIER = 0x0;

	/**
	 * Installs a feature.
	 * @param is the input stream providing the feature, must be open
	 * @return the module instance that corresponds to the installed feature
	 * @throws IOException is an exceptional condition occurs.
	 * @throws InvalidFormatException if the targetted virtual machine is not
	 *                                supported or if the feature is malformed.
	 * @throws IncompatibleFeatureException if the feature is incompatible
	 *                                      with the existing kernels.
	 * @throws AlreadyLoadedFeatureException if a feature with the same name
	 *                                       and version has already been
	 *                                       loaded.
	 * @throws InvalidCommandFormatException if an exceptional condition occurs.
	 */
	public static Feature install(InputStream is)
			throws IOException, InvalidFormatException, IncompatibleFeatureException,
			AlreadyLoadedFeatureException, InvalidCommandFormatException {
		Feature ret;
		try {
			// DER OCTET STRING
			DerInputStreamHelper.expectTag((byte) 0x04, is);
			ret = Kernel.install(is);
		} catch (DerFormatException dfe) {
			throw new InvalidCommandFormatException(dfe);
		} finally {
			// consume the rest of the stream
			int b=0;
			do {
				 b = is.read();
			} while(b!=-1);
		}
		return ret;
	}

	/**
	 * Extracts the meta-data for an install command.
	 * @param is the input stream providing the command, must be open
	 * @throws IOException if an exceptional condition occurs.
	 * @throws InvalidCommandFormatException if an exceptional condition occurs.
	 * @return install command meta-data.
	 */
	public static InstallCommandMetadata extractInstallMetadata(InputStream is)
			throws IOException, InvalidCommandFormatException {
		try {
			// DER SEQUENCE
			DerInputStreamHelper.expectTag((byte) 0x30, is);
			int commandVersion = DerInputStreamHelper.readInteger(is);
			DerInputStreamHelper.expectTag((byte) 0x30, is);
			String appId = DerInputStreamHelper.readUTF8String(is);
			String appVersion = DerInputStreamHelper.readUTF8String(is);
			// The stream is left just after the metadata, so the caller can continue reading the
			// feature from it.
			return new InstallCommandMetadata(commandVersion, appId, appVersion);
		} catch (DerFormatException dfe) {
			throw new InvalidCommandFormatException(dfe);
		}
	}
}
