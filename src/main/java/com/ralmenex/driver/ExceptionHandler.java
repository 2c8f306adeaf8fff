/*
 * Logs each uncaught exception's text under its thread's name, then hands it to whatever default
 * handler existed when this was constructed.
 */
package com.ralmenex.driver;

import android.util.Log;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;

	public ExceptionHandler() {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Log.d(t.getName(), e.toString());

		defaultUEH.uncaughtException(t, e);
	}
}
