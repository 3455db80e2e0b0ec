// Stand-in for the host's ej.kf.Feature (not the real host): an application loaded from a JAR by its
// own class loader, with its life cycle.
package ej.kf;

import java.util.Arrays;
import java.util.Map;

public class Feature extends Module {
	public enum State {
		INSTALLED, STARTED, STOPPED, UNINSTALLED
	}

	private final Loader loader;
	private final String entry;
	private State state = State.INSTALLED;

	Feature(String name, String version, String entry, Map<String, byte[]> classes) {
		super(name, version);
		this.entry = entry;
		this.loader = new Loader(classes);
	}

	public State getState() {
		return this.state;
	}

	/** Runs the Feature-Entry class, if any, under this feature's context. */
	public void start() {
		move(State.STARTED, State.INSTALLED, State.STOPPED);
		if (this.entry != null) {
			Runnable r;
			try {
				r = (Runnable) this.loader.loadClass(this.entry).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			Kernel.runUnderContext(this, r);
		}
	}

	public void stop() {
		move(State.STOPPED, State.STARTED);
	}

	public void uninstall() {
		move(State.UNINSTALLED, State.INSTALLED, State.STOPPED);
	}

	private void move(State to, State... from) {
		State previous;
		synchronized (this) {
			previous = this.state;
			if (!Arrays.asList(from).contains(previous)) {
				throw new IllegalStateException(getName() + ": " + previous + " -> " + to);
			}
			this.state = to;
		}
		Kernel.changed(this, previous);
	}

	/** Defines the classes of the feature's JAR itself (child first); asks the kernel's loader for the rest. */
	final class Loader extends ClassLoader {
		private final Map<String, byte[]> classes;

		Loader(Map<String, byte[]> classes) {
			super(Kernel.class.getClassLoader());
			this.classes = classes;
		}

		Feature feature() {
			return Feature.this;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null) {
					byte[] b = this.classes.get(name);
					c = b == null ? getParent().loadClass(name) : defineClass(name, b, 0, b.length);
				}
				return c;
			}
		}
	}
}
