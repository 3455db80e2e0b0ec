// Stand-in for the host's ej.kf.FeatureStateListener (not the real host).
package ej.kf;

public interface FeatureStateListener {
	void stateChanged(Feature feature, Feature.State previousState);
}
