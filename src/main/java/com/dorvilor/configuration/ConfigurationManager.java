/*
 * Single-method contract for triggering a remote configuration refresh.
 */
package com.dorvilor.configuration;

public interface ConfigurationManager {

	public void checkForUpdates();
}
