package com.dorvilor.powerhooks;

/**
 * Callback invoked with the success state of a power hook operation.
 */
public interface PowerHookCallback {

	/**
	 * wasSuccess reports whether the power hook operation succeeded.
	 */
	public void execute(boolean wasSuccess);

}
