package com.bravetor.wadapps.kf;

import com.bravetor.kf.util.InputStreamProxy;

import ej.kf.Feature;
import ej.kf.Kernel;
import ej.kf.Module;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Generic {@link Application} implementation on KF.
 * 
 * @param <M>
 *            the type of module (Kernel or Feature).
 * 
 */
public class ModuleApplication<M extends Module> implements Application {

	private static final String PROPERTIES = "/properties/";
	private static final String APPLICATION_PROPERTIES = ".application.system.properties";

	private M module;
	private Properties properties;

	ModuleApplication(M module) {
		this.module = module;
	}

	M getModule() {
		return this.module;
	}

	/**
	 * @param module
	 *            the module to set.
	 */
	protected void setModule(M module) {
		this.module = module;
	}

	/**
	 * Load a resource from a file in the application's Java ARchive (JAR).
	 * <p>
	 * This method takes a resource path that identifies the location of the resource in the
	 * application's JAR and returns a stream that provides a read access to the data.
	 */
	@Override
	public InputStream getResourceAsStream(String name) {
		// The base getState always returns STARTED, so this check only matters in subclasses that
		// override it.
		if (!getState().equals(State.STARTED)) {
			throw new IllegalStateException();
		}

		// Captured before Kernel.enter(), so the returned proxy is owned by the calling context.
		final Module contextOwner = Kernel.getContextOwner();

		// change context to get access to clone
		Kernel.enter();
		// clone the resource name because it may be implemented by a Feature different from
		// this and the resource name is passed to this Feature
		final String clonedName;
		try {
			clonedName = (String) Kernel.clone(name, module);
		} catch (CloneNotSupportedException e) {
			// If the name cannot be cloned, the result is the same as a missing resource.
			return null;
		}

		// define new class to be able to use getClass() to use the correct class loader
		class GetResourceAsStream implements Runnable {

			private InputStream inputStream;

			@Override
			public void run() {
				// run under the Application context
				InputStream tmp = getClass().getResourceAsStream(clonedName);
				// return to the other context
				Kernel.enter();
				this.inputStream = tmp;
			}
		}
		GetResourceAsStream runnable = new GetResourceAsStream();

		// run the runnable under Application context
		Kernel.runUnderContext(module, runnable);

		if (runnable.inputStream == null) {
			return null;
		}

		// wrap input stream to allow caller to safely close it
		return new InputStreamProxy(Kernel.newProxy(runnable.inputStream, contextOwner));
	}

	/**
	 * Retrieves the value of the property with the given name from the
	 * properties file /properties/[module-name].application.system.properties
	 * of the application.
	 * 
	 * @param name
	 *            name of the properties.
	 * @return the value of the property with the given name, or <code>null</code>
	 *         if it cannot be retrieved
	 */
	@Override
	public String getProperty(String name) {
		if (!getState().equals(State.STARTED)) {
			throw new IllegalStateException();
		}

		// Feature system properties
		// Load the property file if it has not already been done
		if (this.properties == null) {
			// The properties are loaded at most once, on the first call. Every later call reads
			// the cached object.
			try {
				Kernel.enter();

				// Assigned before loading. If loading fails, whatever was read stays cached and
				// later calls do not retry the load.
				this.properties = new Properties();
				// The kernel never loads a file, so for the kernel every property is null.
				if (this.module != Kernel.getInstance()) {
					try (InputStream propertiesInputStream = getResourceAsStream(
							PROPERTIES + this.module.getName() + APPLICATION_PROPERTIES)) {
						// A missing file leaves the properties empty, not null.
						if (propertiesInputStream != null) {
							this.properties.load(propertiesInputStream);
						}
					}
				}
			} catch (IOException e) {
				if (!Kernel.isInKernelMode()) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING,
							"Missing " + PROPERTIES + this.module.getName() + APPLICATION_PROPERTIES, e);
				}
				// Only this first failing call returns null. Later calls read the cached, possibly
				// partial, properties.
				return null;
			}
		}

		return this.properties.getProperty(name);
	}

	@Override
	public String getIdentifier() {
		Kernel.enter();
		return this.module.getName();
	}

	@Override
	public String getVersion() {
		Kernel.enter();
		return this.module.getVersion();
	}

	@Override
	public State getState() {
		return State.STARTED;
	}

	@Override
	public void install() throws IllegalStateException, SecurityException, ApplicationOperationException {
		install(null);
	}

	@Override
	public void install(IProgressMonitor monitor)
			throws IllegalStateException, SecurityException, ApplicationOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void start() throws IllegalStateException, ApplicationOperationException {
		start(null);
	}

	@Override
	public void start(IProgressMonitor monitor)
			throws IllegalStateException, SecurityException, ApplicationOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop() throws IllegalStateException, ApplicationOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void uninstall() throws IllegalStateException, ApplicationOperationException {
		throw new UnsupportedOperationException();
	}

	boolean notifyApplicationState(Feature.State newState, Feature.State previousState) {
		return true;
	}

}
