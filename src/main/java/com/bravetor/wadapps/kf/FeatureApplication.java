/*
 * Application backed by one Feature: start and uninstall go straight to the feature, and stop goes
 * through the inherited stopFeature.
 */
package com.bravetor.wadapps.kf;

import ej.kf.Feature;
import ej.wadapps.admin.Application;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * {@link Application} of a feature, following the feature's life cycle.
 */
class FeatureApplication extends FeatureApplicationCommon {

	FeatureApplication(Feature feature) {
		super(feature);
	}

	@Override
	public State getState() {
		// Read from the feature on each call, so a direct Feature.uninstall shows here too.
		return convert(getModule().getState());
	}

	@Override
	public void start(IProgressMonitor monitor) throws IllegalStateException {
		getModule().start();
	}

	@Override
	public void stop() throws IllegalStateException {
		stopFeature();
	}

	@Override
	public void uninstall() throws IllegalStateException {
		getModule().uninstall();
	}
}
