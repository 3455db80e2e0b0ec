// Stand-in for the outside library's com.bravetor.kf.util.KernelSupport.
package com.bravetor.kf.util;

import ej.kf.Feature;

public final class KernelSupport {
	private KernelSupport() {
	}

	public static void stopFeature(Feature feature) {
		feature.stop();
	}
}
