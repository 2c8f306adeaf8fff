/*
 * Callback that MainService calls with true on create and false on destroy.
 */
package com.ralmenex.driver.services;

public interface ServiceStateChange {
	void onStateChange(boolean isRunning);
}
