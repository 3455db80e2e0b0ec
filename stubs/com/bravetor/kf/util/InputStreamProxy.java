// Stand-in for the outside library's com.bravetor.kf.util.InputStreamProxy: reads and closes through the proxy.
package com.bravetor.kf.util;

import ej.kf.Proxy;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamProxy extends InputStream {
	private final Proxy<InputStream> proxy;

	public InputStreamProxy(Proxy<InputStream> proxy) {
		this.proxy = proxy;
	}

	@Override
	public int read() throws IOException {
		return this.proxy.getReference().read();
	}

	@Override
	public void close() throws IOException {
		this.proxy.getReference().close();
	}
}
