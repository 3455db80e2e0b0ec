/*
 * Tests SharedRegistryKF with services that feature code registers and looks up. Register and
 * Lookup run as feature entries and exchange objects with the test through the static fields. The
 * registry is replaced before each test, while features stay installed in the shared kernel.
 * TrustedByName is the trust service the kernel finds, and it trusts features whose identifier
 * starts with "trusted".
 */
package com.bravetor.wadapps.kf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.bravetor.wadapps.kernel.TrustService;

import ej.kf.Kernel;
import ej.wadapps.admin.Application;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SharedRegistryKFTest {

	public static SharedRegistryKF registry;
	public static Object registered;
	public static String greeting;

	public interface Greeter {
		String greet();
	}

	public static class Impl implements Greeter {
		@Override
		public String greet() {
			// Names the feature that owns this Impl, so greeting shows which provider served a
			// lookup.
			return Kernel.getOwner(this).getName();
		}
	}

	/** Feature code: registers its Greeter. */
	public static class Register implements Runnable {
		@Override
		public void run() {
			Impl impl = new Impl();
			registered = impl;
			registry.register(Greeter.class, impl);
		}
	}

	/** Feature code: greets through the Greeter that the registry gives it. */
	public static class Lookup implements Runnable {
		@Override
		public void run() {
			greeting = registry.getService(Greeter.class).greet();
		}
	}

	/** The kernel's trust service of the tests, given in META-INF/services. */
	public static class TrustedByName implements TrustService {
		@Override
		public boolean isTrusted(Application application) {
			return application.getIdentifier().startsWith("trusted");
		}
	}

	@BeforeEach
	void newRegistry() {
		registry = new SharedRegistryKF();
	}

	private static Application start(String name, Class<?> entry, Class<?>... classes) throws Exception {
		Application app = Features.install(name, entry, classes);
		app.start();
		return app;
	}

	@SuppressWarnings("unchecked")
	private static Class<Object> type(Object service) {
		// Impl implements only Greeter, so index 0 is the Greeter seen by the registering
		// feature's class; it is used as the key instead of this class's Greeter.class.
		return (Class<Object>) service.getClass().getInterfaces()[0];
	}

	@Test
	void sharesFeatureServices() throws Exception {
		Application provider = start("provider", Register.class, Greeter.class, Impl.class);
		Object service = registered;
		Object[] own = new Object[1];
		// Under the provider's own context, the lookup must give back its own service.
		Kernel.runUnderContext(((FeatureApplication) provider).getModule(),
				() -> own[0] = registry.getService(type(service)));
		assertSame(service, own[0]);

		// The user's JAR holds Greeter but no Impl, yet the lookup still reaches the provider's
		// Impl.
		start("user", Lookup.class, Greeter.class);
		assertEquals("provider", greeting);
	}

	@Test
	void keepsKernelServicesAndPrefersTrustedFeatures() throws Exception {
		Runnable kernelService = () -> {
		};
		registry.register(Runnable.class, kernelService);
		assertSame(kernelService, registry.getService(Runnable.class));
		// With false as the second argument, the kernel's own service is not returned.
		assertNull(registry.getService(Runnable.class, false));
		registry.unregister(Runnable.class, kernelService);
		assertNull(registry.getService(Runnable.class));

		// The lookup must reach the provider that TrustedByName trusts, even though an untrusted
		// provider has also registered.
		start("untrusted", Register.class, Greeter.class, Impl.class);
		start("trusted", Register.class, Greeter.class, Impl.class);
		start("third", Lookup.class, Greeter.class);
		assertEquals("trusted", greeting);
	}

	@Test
	void dropsFeatureServicesOnUnregisterAndStop() throws Exception {
		Application app = start("dropped", Register.class, Greeter.class, Impl.class);
		Object service = registered;
		Class<Object> type = type(service);
		assertSame(service, registry.getService(type));
		Kernel.runUnderContext(((FeatureApplication) app).getModule(), () -> registry.unregister(type, service));
		assertNull(registry.getService(type));

		// Restarting reruns Register, which puts a new Impl into registered; stopping then removes
		// that Impl.
		app.stop();
		app.start();
		assertSame(registered, registry.getService(type));
		app.stop();
		assertNull(registry.getService(type));
	}
}
