// Stand-in for the host's ej.kf.Module (not the real host): the kernel or a feature, named and versioned.
package ej.kf;

public abstract class Module {
	private final String name;
	private final String version;

	Module(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return this.name;
	}

	public String getVersion() {
		return this.version;
	}
}
