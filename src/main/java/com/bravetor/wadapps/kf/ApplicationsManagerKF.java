/*
 * Installs KF features through the Kernel and gives each one a FeatureApplication, kept with the
 * inherited putApplication. Unsigned installs read the JAR straight from the stream and compare
 * any requested identifier or version with the feature's own. Signed installs take the feature
 * that SignedCommandHelper installs. Kernel install exceptions are rethrown as
 * ApplicationOperationException, and a feature that reaches UNINSTALLED is dropped with
 * removeModule.
 */
package com.bravetor.wadapps.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.FeatureStateListener;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationOperationException;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * ApplicationsManager for KF: installs features and keeps their applications.
 */
public class ApplicationsManagerKF extends ApplicationsManagerKFCommon implements FeatureStateListener {

	public ApplicationsManagerKF() {
		// Each instance registers itself, so a second manager, such as the subclass in
		// SignedCommandTest, also hears every feature state change.
		Kernel.addFeatureStateListener(this);
	}

	@Override
	protected FeatureApplicationCommon createFeatureApplication(Feature feature) {
		return new FeatureApplication(feature);
	}

	@Override
	protected Application installUnsignedFeature(InputStream inputStream, String applicationIdentifier,
			String applicationVersion) throws IOException, ApplicationOperationException {
		Feature feature;
		try {
			feature = Kernel.install(inputStream);
		} catch (InvalidFormatException | IncompatibleFeatureException | AlreadyLoadedFeatureException e) {
			throw new ApplicationOperationException(e);
		}
		// A null identifier or version accepts any value; e.g. asking for "other" while the JAR's
		// Feature-Name is wrong-id fails the name test.
		if ((applicationIdentifier != null && !applicationIdentifier.equals(feature.getName()))
				|| (applicationVersion != null && !applicationVersion.equals(feature.getVersion()))) {
			// Uninstalling before throwing keeps the rejected feature from staying loaded in the
			// kernel, which the tests check through Kernel.getAllLoadedFeatures.
			feature.uninstall();
			throw new ApplicationOperationException("The feature is " + feature.getName() + " "
					+ feature.getVersion() + ", not " + applicationIdentifier + " " + applicationVersion);
		}
		return putFeature(feature);
	}

	@Override
	protected void installSignedFeature(InstallCommandMetadata installMetadata, InputStream inputStream)
			throws IOException, ApplicationOperationException {
		try {
			putFeature(SignedCommandHelper.install(inputStream));
		} catch (InvalidFormatException | IncompatibleFeatureException | AlreadyLoadedFeatureException e) {
			throw new ApplicationOperationException(e);
		}
	}

	private Application putFeature(Feature feature) {
		FeatureApplicationCommon application = createFeatureApplication(feature);
		putApplication(feature, application);
		return application;
	}

	/**
	 * Nothing is persisted: the stream is handed on as it is.
	 */
	@Override
	protected InputStream preProcessWrappedCommand(InputStream is, boolean persistent, int bytesRemaining,
			IProgressMonitor mon) {
		return is;
	}

	@Override
	public void stateChanged(Feature feature, Feature.State previousState) {
		// Only the UNINSTALLED state drops the entry; a stopped feature stays listed.
		if (feature.getState() == Feature.State.UNINSTALLED) {
			removeModule(feature);
		}
	}
}
