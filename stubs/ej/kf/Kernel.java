// Stand-in for the host's ej.kf.Kernel (not the real host): installs features from JARs, keeps the
// context owner of each thread, and shares objects between the kernel and features.
package ej.kf;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public final class Kernel extends Module {
	private static final Kernel INSTANCE = new Kernel();
	private static final List<Feature> FEATURES = new CopyOnWriteArrayList<>();
	private static final List<FeatureStateListener> LISTENERS = new CopyOnWriteArrayList<>();
	// [0]: the context owner; [1]: the owner before the last enter(). Unlike the real host, nothing
	// restores the context when the method that called enter() returns.
	private static final ThreadLocal<Module[]> CONTEXT = ThreadLocal
			.withInitial(() -> new Module[] { INSTANCE, INSTANCE });

	private Kernel() {
		super("kernel", "1.0.0");
	}

	public static Kernel getInstance() {
		return INSTANCE;
	}

	/** Reads a JAR whose manifest gives Feature-Name, Feature-Version and optionally Feature-Entry. */
	public static Feature install(InputStream is)
			throws IOException, InvalidFormatException, IncompatibleFeatureException, AlreadyLoadedFeatureException {
		// not closed: the caller owns the stream
		JarInputStream jar = new JarInputStream(is);
		Manifest manifest = jar.getManifest();
		Attributes a = manifest == null ? new Attributes() : manifest.getMainAttributes();
		String name = a.getValue("Feature-Name");
		String version = a.getValue("Feature-Version");
		if (name == null || version == null) {
			throw new InvalidFormatException("Not a feature JAR: Feature-Name or Feature-Version missing.");
		}
		Map<String, byte[]> classes = new HashMap<>();
		for (JarEntry e; (e = jar.getNextJarEntry()) != null;) {
			String n = e.getName();
			if (n.endsWith(".class")) {
				classes.put(n.substring(0, n.length() - 6).replace('/', '.'), jar.readAllBytes());
			}
		}
		synchronized (FEATURES) {
			for (Feature f : FEATURES) {
				if (f.getName().equals(name) && f.getVersion().equals(version)) {
					throw new AlreadyLoadedFeatureException(name + " " + version);
				}
			}
			Feature f = new Feature(name, version, a.getValue("Feature-Entry"), classes);
			FEATURES.add(f);
			return f;
		}
	}

	public static Feature[] getAllLoadedFeatures() {
		return FEATURES.toArray(new Feature[0]);
	}

	public static void enter() {
		Module[] c = CONTEXT.get();
		c[1] = c[0];
		c[0] = INSTANCE;
	}

	public static void exit() {
		Module[] c = CONTEXT.get();
		c[0] = c[1];
	}

	public static Module getContextOwner() {
		return CONTEXT.get()[0];
	}

	public static boolean isInKernelMode() {
		return getContextOwner() == INSTANCE;
	}

	public static void runUnderContext(Module owner, Runnable r) {
		Module[] c = CONTEXT.get();
		Module[] saved = c.clone();
		c[0] = owner;
		try {
			r.run();
		} finally {
			c[0] = saved[0];
			c[1] = saved[1];
		}
	}

	/** The feature whose loader defined the class of o (or o itself, when it is a class), else the kernel. */
	public static Module getOwner(Object o) {
		ClassLoader l = (o instanceof Class ? (Class<?>) o : o.getClass()).getClassLoader();
		return l instanceof Feature.Loader ? ((Feature.Loader) l).feature() : INSTANCE;
	}

	public static Object clone(Object o, Module owner) throws CloneNotSupportedException {
		if (o instanceof String) {
			return new String((String) o);
		}
		throw new CloneNotSupportedException();
	}

	public static <T> Proxy<T> newProxy(T reference, Module owner) {
		return new Proxy<>(reference);
	}

	public static boolean isSharedInterface(Class<?> c) {
		return c.isInterface() && getOwner(c) instanceof Feature;
	}

	/** o itself when it is a c, else a c calling the methods of o's interface named like c. */
	public static <T> T bind(Object o, Class<T> c, Feature f) {
		if (c.isInstance(o)) {
			return c.cast(o);
		}
		Class<?> target = null;
		for (Class<?> k = o.getClass(); k != null && target == null; k = k.getSuperclass()) {
			for (Class<?> i : k.getInterfaces()) {
				if (i.getName().equals(c.getName())) {
					target = i;
				}
			}
		}
		if (target == null) {
			throw new IllegalAccessError(o.getClass().getName() + " is no " + c.getName());
		}
		Class<?> t = target;
		return c.cast(java.lang.reflect.Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c }, (p, m, args) -> {
			try {
				return t.getMethod(m.getName(), m.getParameterTypes()).invoke(o, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}

	public static void addFeatureStateListener(FeatureStateListener listener) {
		LISTENERS.add(listener);
	}

	public static void removeFeatureStateListener(FeatureStateListener listener) {
		LISTENERS.remove(listener);
	}

	static void changed(Feature feature, Feature.State previous) {
		if (feature.getState() == Feature.State.UNINSTALLED) {
			FEATURES.remove(feature);
		}
		for (FeatureStateListener l : LISTENERS) {
			l.stateChanged(feature, previous);
		}
	}
}
