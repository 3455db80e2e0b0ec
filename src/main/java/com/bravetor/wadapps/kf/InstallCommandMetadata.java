/*
 * Immutable holder of a signed install command's version number and of the identifier and version
 * of the application it installs.
 */
package com.bravetor.wadapps.kf;

/**
 * Meta-data of a signed install command.
 */
class InstallCommandMetadata {

	private final int commandVersion;
	private final String appId;
	private final String appVersion;

	InstallCommandMetadata(int commandVersion, String appId, String appVersion) {
		this.commandVersion = commandVersion;
		this.appId = appId;
		this.appVersion = appVersion;
	}

	String getAppId() {
		return this.appId;
	}

	String getAppVersion() {
		return this.appVersion;
	}
}
