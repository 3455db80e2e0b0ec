// Stand-in for the host's ej.kf.IncompatibleFeatureException (not the real host); the stand-in never throws it.
package ej.kf;

public class IncompatibleFeatureException extends Exception {
}
