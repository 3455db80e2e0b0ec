// Stand-in for the outside library's ej.wadapps.registry.util.SharedRegistryImpl: kernel services by class name.
package ej.wadapps.registry.util;

import java.util.HashMap;
import java.util.Map;

public class SharedRegistryImpl {
	private final Map<String, Object> services = new HashMap<>();

	public synchronized <T> void register(Class<T> serviceClass, T implementation) {
		this.services.put(serviceClass.getName(), implementation);
	}

	public synchronized <T> void unregister(Class<T> serviceClass, T implementation) {
		this.services.remove(serviceClass.getName(), implementation);
	}

	public <T> T getService(Class<T> service) {
		return getService(service, true);
	}

	public synchronized <T> T getService(Class<T> serviceClass, boolean singleton) {
		return serviceClass.cast(this.services.get(serviceClass.getName()));
	}
}
