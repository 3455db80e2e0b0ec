/*
 * Keeps the services that features register in two per-feature tables, one for applications the
 * TrustService trusts and one for the rest, and leaves kernel-owned services to
 * SharedRegistryImpl. register and unregister choose the table by the trust of the current
 * application. The class listens to feature state changes and drops a stopped feature's services
 * from both tables. getService looks up the caller's own entries first, then the kernel registry,
 * then the trusted table, then the other table, binding shared interfaces when the caller doesn't
 * own the service.
 */
package com.bravetor.wadapps.kf;

import com.bravetor.wadapps.kernel.TrustService;

import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.kf.Feature;
import ej.kf.FeatureStateListener;
import ej.kf.Kernel;
import ej.kf.Module;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationsManager;
import ej.wadapps.registry.util.SharedRegistryImpl;

import java.util.HashMap;

/**
 * Registry of shared services on KF.
 */
public class SharedRegistryKF extends SharedRegistryImpl implements FeatureStateListener {

	private ApplicationsManager applicationsManager;
	private TrustService trustService;

	/**
	 * Each maps a registering feature to its services, keyed by service class name, so a feature
	 * holds at most one implementation per class name in a table.
	 */
	private final HashMap<Feature, HashMap<String, Object>> sharedServicesByFeatures;
	private final HashMap<Feature, HashMap<String, Object>> sharedServicesByTrustedFeatures;

	public SharedRegistryKF() {
		this.sharedServicesByFeatures = new HashMap<>(2);
		this.sharedServicesByTrustedFeatures = new HashMap<>(2);
	}

	/**
	 * Looked up on first use in kernel mode and cached; if the loader returns null, the lookup is
	 * repeated on the next call.
	 */
	private ApplicationsManager getApplicationsManager() {
		if (this.applicationsManager == null) {
			Kernel.enter();
			this.applicationsManager = ServiceLoaderFactory.getServiceLoader().getService(ApplicationsManager.class);
			Kernel.exit();
		}
		return this.applicationsManager;
	}

	/**
	 * Same lazy lookup; while no TrustService is found, every feature's services go to the
	 * untrusted table.
	 */
	private TrustService getTrustService() {
		if (this.trustService == null) {
			Kernel.enter();
			this.trustService = ServiceLoaderFactory.getServiceLoader().getService(TrustService.class);
			Kernel.exit();
		}
		return this.trustService;
	}

	@Override
	public <T> void register(Class<T> serviceClass, T implementation) {
		Module serviceOwner = Kernel.getOwner(implementation);
		if (serviceOwner == Kernel.getInstance()) {
			// use the service registration done by the framework
			super.register(serviceClass, implementation);
		} else {
			// Trust is judged on the current application, read before entering kernel mode, not on
			// the owner of the implementation.
			Application application = getApplicationsManager().getCurrentApplication();
			Kernel.enter();
			HashMap<Feature, HashMap<String, Object>> featureSvcs;
			TrustService trustService = getTrustService();
			if (trustService != null && trustService.isTrusted(application)) {
				featureSvcs = this.sharedServicesByTrustedFeatures;
			} else {
				featureSvcs = this.sharedServicesByFeatures;
			}
			HashMap<String, Object> svcs;
			synchronized (featureSvcs) {
				if (featureSvcs.isEmpty()) {
					Kernel.addFeatureStateListener(this);
				}
				// Any owner other than the kernel instance is taken to be a feature here.
				Feature f = (Feature) serviceOwner;
				svcs = featureSvcs.get(f);
				if (svcs == null) {
					svcs = new HashMap<>();
					featureSvcs.put(f, svcs);
				}
				synchronized (svcs) {
					// Registering the same class again from the same feature replaces the earlier
					// implementation.
					svcs.put(serviceClass.getName(), implementation);
				}
			}
		}
	}

	@Override
	public <T> void unregister(Class<T> serviceClass, T implementation) {
		Module serviceOwner = Kernel.getOwner(implementation);
		if (serviceOwner == Kernel.getInstance()) {
			// use the service unregistration done by the framework
			super.unregister(serviceClass, implementation);
		} else {
			// The table entry is found by the owner of the implementation, as in register.
			Feature module = (Feature) serviceOwner;
			Application application = getApplicationsManager().getCurrentApplication();
			Kernel.enter();
			HashMap<Feature, HashMap<String, Object>> featureSvcs;
			TrustService trustService = getTrustService();
			if (trustService != null && trustService.isTrusted(application)) {
				featureSvcs = this.sharedServicesByTrustedFeatures;
			} else {
				featureSvcs = this.sharedServicesByFeatures;
			}
			synchronized (featureSvcs) {
				HashMap<String, Object> svcs = featureSvcs.get(module);
				if (svcs != null) {
					synchronized (svcs) {
						String className = serviceClass.getName();
						// Only the exact stored object is removed, so unregistering an
						// implementation that was replaced leaves the newer one in place.
						if (svcs.get(className) == implementation) {
							svcs.remove(className);
							if (svcs.isEmpty()) {
								featureSvcs.remove(module);
								if (featureSvcs.isEmpty()) {
									Kernel.removeFeatureStateListener(this);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public <T> T getService(Class<T> service) {
		return getService(service, true);
	}

	@Override
	public <T> T getService(Class<T> serviceClass, boolean singleton) {
		// Non-singleton requests always get null from this registry.
		if (singleton == false) {
			return null;
		}

		Module contextOwner = Kernel.getContextOwner();

		// An application first looks up the services it registered itself,
		// those registered as trusted first.
		if (Kernel.isInKernelMode() == false) {
			HashMap<String, Object> svcs;
			synchronized (this.sharedServicesByTrustedFeatures) {
				svcs = this.sharedServicesByTrustedFeatures.get(contextOwner);
			}
			// A feature with an entry in the trusted table is not looked up in the other table at
			// this step.
			if (svcs == null) {
				synchronized (this.sharedServicesByFeatures) {
					svcs = this.sharedServicesByFeatures.get(contextOwner);
				}
			}
			if (svcs != null) {
				T sharedService = getSharedService(contextOwner, serviceClass, svcs);
				if (sharedService != null) {
					return sharedService;
				}
			}
		}

		// then the services registered in the kernel
		T ret = super.getService(serviceClass, singleton);
		if (ret != null) {
			return ret;
		}

		Kernel.enter();
		String serviceClassName;
		try {
			// The name used for the table lookups below is cloned with the kernel as owner; a
			// failed clone is treated as impossible.
			serviceClassName = (String) Kernel.clone(serviceClass.getName(), Kernel.getInstance());
		} catch (CloneNotSupportedException ce) {
			throw new AssertionError(ce);
		}

		// first lookup in the services provided by the trusted applications
		synchronized (this.sharedServicesByTrustedFeatures) {
			for (HashMap<String, Object> svcs : this.sharedServicesByTrustedFeatures.values()) {
				T sharedService = getSharedService(contextOwner, serviceClass, svcs, serviceClassName);
				if (sharedService != null) {
					return sharedService;
				}
			}
		}

		// then in the services provided by the other applications
		synchronized (this.sharedServicesByFeatures) {
			for (HashMap<String, Object> svcs : this.sharedServicesByFeatures.values()) {
				T sharedService = getSharedService(contextOwner, serviceClass, svcs, serviceClassName);
				if (sharedService != null) {
					return sharedService;
				}
			}
		}
		return null;
	}

	private <T> T getSharedService(Module contextOwner, Class<T> serviceClass, HashMap<String, Object> svcs) {
		return getSharedService(contextOwner, serviceClass, svcs, serviceClass.getName());
	}

	@SuppressWarnings("unchecked")
	private <T> T getSharedService(Module contextOwner, Class<T> serviceClass, HashMap<String, Object> svcs,
			String serviceClassName) {
		T ret;
		synchronized (svcs) {
			ret = (T) svcs.get(serviceClassName);
		}
		if (ret != null) {
			// The stored object is returned as is when the kernel asks and it is an instance of
			// the requested class, or when the caller owns it. Otherwise it can only cross as a
			// shared interface, bound for the feature that owns the interface class; for example,
			// feature A asking for a shared interface registered by feature B gets the bound
			// result, and a refused binding yields null.
			if (((contextOwner == Kernel.getInstance()) && serviceClass.isAssignableFrom(ret.getClass()))
					|| (contextOwner == Kernel.getOwner(ret))) {
				return ret;
			}
			if (Kernel.isSharedInterface(serviceClass)) {
				try {
					return Kernel.bind(ret, serviceClass, (Feature) Kernel.getOwner(serviceClass));
				} catch (IllegalAccessError e) {
					// binding refused: no service available
				}
			}
		}
		return null;
	}

	@Override
	public void stateChanged(Feature feature, Feature.State previousState) {
		// The feature is removed from both tables whichever one held it; the listener is not
		// removed here even if both tables become empty.
		if (feature.getState() == Feature.State.STOPPED) {
			synchronized (this.sharedServicesByFeatures) {
				this.sharedServicesByFeatures.remove(feature);
			}
			synchronized (this.sharedServicesByTrustedFeatures) {
				this.sharedServicesByTrustedFeatures.remove(feature);
			}
		}
	}
}
