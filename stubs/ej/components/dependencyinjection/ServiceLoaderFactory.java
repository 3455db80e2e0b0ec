// Stand-in for the outside library's ej.components.dependencyinjection.ServiceLoaderFactory: the first
// provider that java.util.ServiceLoader finds, made once and kept.
package ej.components.dependencyinjection;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public final class ServiceLoaderFactory {
	private static final ServiceLoaderFactory INSTANCE = new ServiceLoaderFactory();
	private final Map<Class<?>, Object> services = new HashMap<>();

	public static ServiceLoaderFactory getServiceLoader() {
		return INSTANCE;
	}

	/** null when no provider is found. */
	public synchronized <T> T getService(Class<T> service) {
		Object s = this.services.get(service);
		if (s == null) {
			s = ServiceLoader.load(service).findFirst().orElse(null);
			this.services.put(service, s);
		}
		return service.cast(s);
	}
}
