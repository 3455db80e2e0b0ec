// Stand-in for the kernel's com.bravetor.wadapps.kernel.TrustService; the kernel hands its own in
// through the service loader.
package com.bravetor.wadapps.kernel;

import ej.wadapps.admin.Application;

public interface TrustService {
	boolean isTrusted(Application application);
}
