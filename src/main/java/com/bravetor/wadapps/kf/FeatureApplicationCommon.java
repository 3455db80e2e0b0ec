/*
 * Adapts a KF feature to the Application contract on top of ModuleApplication: equality and
 * hashing go by identifier only, feature states are mapped onto application states, and stopping
 * is handed to KernelSupport.
 */
package com.bravetor.wadapps.kf;

import com.bravetor.kf.util.KernelSupport;

import ej.kf.Feature;
import ej.kf.Kernel;
import ej.wadapps.admin.Application;

/**
 * {@link Application} implementation for features.
 */
abstract class FeatureApplicationCommon extends ModuleApplication<Feature> {

	FeatureApplicationCommon(Feature feature) {
		super(feature);
	}

	/**
	 * Two applications are equal if they have the same identifier.
	 */
	@Override
	public boolean equals(Object obj) {
		Kernel.enter();
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Application)) {
			return false;
		}

		Application other = (Application) obj;
		return this.getIdentifier().equals(other.getIdentifier());
	}

	/**
	 * Overridden to add the identifier in the hash code.
	 */
	@Override
	public int hashCode() {
		Kernel.enter();
		// Applications whose identifiers are equal get equal hash codes, matching equals; the
		// constant 31 * 31 term doesn't vary.
		return 31 * 31 + 31 * getIdentifier().hashCode();
	}

	@Override
	boolean notifyApplicationState(Feature.State newState, Feature.State previousState) {
		return Feature.State.STOPPED != newState;
	}

	protected void stopFeature() {
		KernelSupport.stopFeature(getModule());
	}

	static Application.State convert(Feature.State featureState) {
		switch (featureState) {
		case UNINSTALLED:
			return Application.State.UNINSTALLED;
		case STARTED:
			return Application.State.STARTED;
		case STOPPED:
		// A stopped feature reports INSTALLED, the same as one never started.
		case INSTALLED:
			return Application.State.INSTALLED;
		default:
			throw new RuntimeException();
		}
	}

}
