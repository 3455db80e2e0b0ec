// Stand-in for the host's ej.kf.Proxy (not the real host): a reference to an object of another module.
package ej.kf;

public class Proxy<T> {
	private final T reference;

	Proxy(T reference) {
		this.reference = reference;
	}

	public T getReference() {
		return this.reference;
	}
}
