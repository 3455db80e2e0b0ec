// Stand-in for the host's ej.kf.AlreadyLoadedFeatureException (not the real host).
package ej.kf;

public class AlreadyLoadedFeatureException extends Exception {
	AlreadyLoadedFeatureException(String message) {
		super(message);
	}
}
