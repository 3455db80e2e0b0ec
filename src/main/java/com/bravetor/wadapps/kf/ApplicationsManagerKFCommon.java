package com.bravetor.wadapps.kf;

import com.bravetor.kf.util.RunnableWithResult;
import com.bravetor.security.command.Command;
import com.bravetor.security.command.CommandUnwrapper;
import com.bravetor.security.command.InvalidCommandFormatException;
import com.bravetor.security.util.DerFormatException;
import com.bravetor.security.util.DerInputStreamHelper;

import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.kf.Feature;
import ej.kf.Kernel;
import ej.kf.Module;
import ej.kf.Proxy;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationOperationException;
import ej.wadapps.admin.ApplicationsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * ApplicationsManager for KF common code.
 */
public abstract class ApplicationsManagerKFCommon implements ApplicationsManager {
	/**
	 * Status passed to postProcess when the command succeeded.
	 */
	protected static final int OK = 1;
	/**
	 * Status passed to postProcess when the command failed.
	 */
	protected static final int KO = -1;
	/**
	 * Keyed by module. The constructor fills it with every feature already loaded, and access
	 * after construction is guarded by synchronizing on this map.
	 */
	private final Map<Module, ModuleApplication<?>> apps;
	/**
	 * Kept apart from the map: getApplication(Module) returns it for any Kernel instance without a
	 * map lookup.
	 */
	private final ModuleApplication<Kernel> kernelModuleApplication;
	protected final String ALLOW_UNSIGNED_COMMANDS = "com.bravetor.wadapps.allowUnsignedCommands";
	protected final String ALLOW_UPDATE_ON_INSTALL = "com.bravetor.wadapps.allowUpdateOnInstall";

	private static final Logger LOGGER = Logger.getLogger(ApplicationsManagerKFCommon.class.getName());

	public ApplicationsManagerKFCommon() {
		apps = new HashMap<>(2);
		kernelModuleApplication = new ModuleApplication<>(Kernel.getInstance());
		for (Feature feature : Kernel.getAllLoadedFeatures()) {
			apps.put(feature, createFeatureApplication(feature));
		}
	}

	/**
	 * The switch is a system property read on every call, so it can change at run time. When it is
	 * absent or not "true", every unsigned install is refused.
	 */
	private final void checkUnsignedFeatureAllowed() throws ApplicationOperationException {
		if (!Boolean.getBoolean(ALLOW_UNSIGNED_COMMANDS)) {
			throw new ApplicationOperationException(
					new UnsupportedOperationException("Unsigned feature not authorized."));
		}
	}

	/**
	 * {@inheritDoc}<br>
	 * <br>
	 * This operation is not available for signed features (<b>only for tests or republish purposes</b>).<br>
	 * Get the value of the <b>allowUnsignedCommands</b> property in order to know if this kind of features is allowed.
	 *
	 * @throws UnsupportedOperationException
	 *             if loading unsigned features is not allowed or not supported.
	 */
	@Override
	public final Application install(InputStream inputStream, String applicationIdentifier, String applicationVersion)
	        throws IOException, ApplicationOperationException, UnsupportedOperationException, SecurityException {
		checkUnsignedFeatureAllowed();
		return installUnsignedFeature(inputStream,applicationIdentifier, applicationVersion);
	}

	/**
	 * Install an unsigned feature.
	 * <p>
	 * The basic conditions are already checked
	 * @see #install(InputStream, String, String)  
	 *
	 * @param inputStream the input stream of the feature.
	 * @param applicationIdentifier the identifier of the application to be installed, or <code>null</code> to not perform the check.
	 * @param applicationVersion the version of the application to be installed, or <code>null</code> to not perform the check.
	 * @return Application the created {@link Application} or <code>null</code> if not supported.
	 * @throws IOException if an exceptional error occurs.
	 * @throws ApplicationOperationException if an application operation fails.
	 * @throws UnsupportedOperationException see {@link ApplicationsManager#install(InputStream, String, String)}.
	 * @throws SecurityException see {@link ApplicationsManager#install(InputStream, String, String)}.
	 */
	protected abstract Application installUnsignedFeature(InputStream inputStream, String applicationIdentifier,
	        String applicationVersion)
	        throws IOException, ApplicationOperationException, UnsupportedOperationException, SecurityException;

	/**
	 * Returns null for a feature that was never put in the map or has been removed.
	 */
	protected ModuleApplication<?> getApplication(Module module) {
		Kernel.enter();
		if (module instanceof Kernel) {
			return this.kernelModuleApplication;
		}
		synchronized (this.apps) {
			return this.apps.get(module);
		}
	}

	protected void removeModule(Module module) {
		synchronized (this.apps) {
			this.apps.remove(module);
		}
	}

	protected void putApplication(Module module, ModuleApplication<?> application) {
		synchronized (this.apps) {
			this.apps.put(module, application);
		}
	}

	/**
	 * Checks whether a module with the given name and version is known.
	 * 
	 * @param moduleName
	 *            the module name.
	 * @param moduleVersion
	 *            the module version.
	 * @return <code>true</code> if the module is found, <code>false</code> otherwise.
	 */
	protected boolean findModule(String moduleName, String moduleVersion) {
		Kernel.enter();
		synchronized (this.apps) {
			// Only the module name and version are compared, so two modules with both equal count
			// as the same module.
			for (Module m : this.apps.keySet()) {
				if (m.getName().equals(moduleName) && m.getVersion().equals(moduleVersion)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates the application wrapping the given feature.
	 * 
	 * @param feature
	 *            the feature
	 * @return the application of the feature.
	 */
	protected abstract FeatureApplicationCommon createFeatureApplication(Feature feature);

	@Override
	public Application[] getInstalledApplications() {
		// Read before Kernel.enter(), which changes the context owner.
		final Module callerOwner = Kernel.getContextOwner();
		Kernel.enter();
		synchronized (apps) {
			// allocate the result array in the caller's context
			RunnableWithResult<Application[]> runnable = new RunnableWithResult<Application[]>() {
				@Override
				protected Application[] runWithResult() {
					// Sized under the same lock as the toArray below, so the array length always
					// equals the map size and toArray fills it without allocating a new one.
					return new Application[apps.size()];
				}
			};
			// The array is created under the caller's context, so the caller owns the returned
			// array.
			Kernel.runUnderContext(callerOwner, runnable);
			final Application[] ret = runnable.getResult();
			apps.values().toArray(ret);
			return ret;
		}
	}

	/**
	 * Pre-process the signed metadata/feature to persist when using persistToStorage.
	 *
	 * @param is
	 *            the input stream of the metadata/feature.
	 * @param persistent
	 *            if the metadata/feature should be persisted.
	 * @param bytesRemaining
	 *            the length of the metadata/feature.
	 * @param mon
	 *            the progress monitor.
	 * @return a wrapping inputstream that could perform post processing operation once the stream is closed. Can return
	 *         <code>null</code> if not using persistToStorage.
	 * @throws IOException
	 *             if persist operation failed.
	 */
	protected abstract InputStream preProcessWrappedCommand(InputStream is, boolean persistent, int bytesRemaining,
			IProgressMonitor mon) throws IOException;

	/**
	 * Lookup the already installed applications for an application with the same name.
	 * 
	 * @param applicationId
	 *            the application identifier.
	 * @param applicationVersion
	 *            the application version.
	 * @param cleanIfFound
	 *            true to clean the application if it exists.
	 * @return true if the application with the same name was found, false otherwise.
	 * @throws ApplicationOperationException
	 *             if stopping or uninstalling the application fails.
	 * @throws SecurityException
	 *             if stopping or uninstalling the application is not allowed.
	 * @throws IllegalStateException
	 *             if the application is not in a state allowing it to be stopped or uninstalled.
	 */
	private boolean lookupOldApplication(String applicationId, String applicationVersion, boolean cleanIfFound)
			throws IllegalStateException, SecurityException, ApplicationOperationException {
		// Matching uses the identifier only, so an installed application with any version counts
		// as found.
		for (Application app : getInstalledApplications()) {
			if (app.getIdentifier().equals(applicationId)) {
				if (cleanIfFound) {
					// clean it: stop and uninstall
					// Only a started application is stopped. Stopping must come before
					// uninstalling.
					if (app.getState().equals(Application.State.STARTED)) {
						app.stop();
					}
					app.uninstall();
				}
				// True is returned whether or not cleaning was asked for, so the caller can tell
				// "already installed" from "fresh".
				return true;
			}
		}
		return false;
	}

	@Override
	public void execute(InputStream wrappedCommandInputStream) throws IOException, ApplicationOperationException {
		execute(wrappedCommandInputStream, null);
	}

	@Override
	public void execute(InputStream wrappedCommandInputStream, IProgressMonitor monitor)
			throws IOException, ApplicationOperationException, UnsupportedOperationException, SecurityException {
		// Stays -1 until the command is unwrapped. Any failure before that reports -1 to
		// postProcess.
		int commandId = -1;
		Kernel.enter();
		// Commands run one at a time per manager.
		synchronized (this) {
			try {
				CommandUnwrapper commandUnwrapper = ServiceLoaderFactory.getServiceLoader()
						.getService(CommandUnwrapper.class);

				if (commandUnwrapper == null) {
					throw new ApplicationOperationException("No CommandUnwrapper implementation available.");
				}

				// Only the lowest bit of the first byte counts. For example, 0x01 and 0x03 both
				// mean persistent, and 0x02 does not.
				boolean persistent = (wrappedCommandInputStream.read() & 1) == 1;

				try {
					// The DER length that follows the flag byte is passed on as the size of the
					// wrapped command.
					int len = DerInputStreamHelper.readDERLength(wrappedCommandInputStream);
					// The monitor counts to 100. Pre-processing gets 10 of those units and
					// installation reports 5 more.
					SubMonitor progressMonitor = SubMonitor.convert(monitor, "Processing command", 100);
					InputStream preProcessedInputStream = preProcessWrappedCommand(wrappedCommandInputStream, persistent,
					        len, progressMonitor.newChild(10));

					// Without persistence, preProcessWrappedCommand may return null: the original
					// stream is then read as it is.
					try (InputStream commandInputStream = preProcessedInputStream != null ? preProcessedInputStream
					        : wrappedCommandInputStream) {
						progressMonitor.subTask("Unwrapping command");
						Command command = commandUnwrapper.unwrapCommand(commandInputStream, progressMonitor);
						commandId = command.getCommandId();

						// After extractInstallMetadata, this stream is positioned at the feature
						// data, which installSignedFeature then reads.
						try (InputStream is = command.getCommandInputStream()) {
							switch (commandId) {
							case SignedCommandHelper.INSTALL_COMMAND_IDENTIFIER:
								progressMonitor.subTask("Installing signed application");
								InstallCommandMetadata m = SignedCommandHelper.extractInstallMetadata(is);
								LOGGER.info("Install the signed application " + m.getAppId());
								progressMonitor.worked(5);
								boolean force = Boolean.getBoolean(ALLOW_UPDATE_ON_INSTALL);

								// With force set, a matching application has already been stopped
								// and uninstalled here, before the new one is installed.
								boolean freshInstall = !lookupOldApplication(m.getAppId(), m.getAppVersion(), force);

								// Installing is refused only when an application with the same
								// identifier exists and force is off.
								if (freshInstall || force) {
									installSignedFeature(m, is);
								}
								else {
									throw new ApplicationOperationException("Can't overwrite an already installed application");
								}
								break;
							default:
								throw new UnsupportedOperationException(
								        "Unknown command identifier (" + commandId + ").");
							}
						}
					}
				} catch (DerFormatException | InvalidCommandFormatException e) {
					// Wrapped so that the catch below also reports KO for malformed DER.
					throw new ApplicationOperationException(e);
				}
			} catch (IOException | ApplicationOperationException | UnsupportedOperationException e) {
				// Only these three exception types trigger the KO notification. Others, such as
				// SecurityException, propagate without postProcess being called.
				postProcess(commandId, KO);
				throw e;
			}
			// Reached only when no exception was thrown. postProcess is called exactly once per
			// command on either path.
			postProcess(commandId, OK);
			LOGGER.info("Install the signed application Done");
		}
	}

	/**
	 * Called once a command has been processed.
	 *
	 * @param commandId
	 *            the command identifier.
	 * @param status
	 *            {@link #OK} or {@link #KO}.
	 * @throws IOException
	 *             if an I/O error occurs.
	 * @throws ApplicationOperationException
	 *             if an application operation fails.
	 */
	protected void postProcess(int commandId, int status) throws IOException, ApplicationOperationException {
		// Nothing to do by default.
	}

	/**
	 * Install a signed feature.
	 * 
	 * @param installMetadata
	 *            extracted install metadata.
	 * @param inputStream
	 *            the input stream of the feature.
	 * @throws IOException
	 *             if an error occurred.
	 * @throws ApplicationOperationException
	 *             if an application operation fails
	 */
	protected abstract void installSignedFeature(InstallCommandMetadata installMetadata, InputStream inputStream)
			throws IOException, ApplicationOperationException;

	@Override
	public Application getCurrentApplication() {
		// the context owner is read before getApplication() enters kernel mode
		return getApplication(Kernel.getContextOwner());
	}

	@Override
	public Application getApplication(Object object) {
		Kernel.enter();
		if (object instanceof Proxy) {
			// A proxy is resolved to its target. When that reference is null, there is no owner to
			// look up.
			object = ((Proxy) object).getReference();
			if (object == null) {
				return null;
			}
		}
		return getApplication(Kernel.getOwner(object));
	}
}
