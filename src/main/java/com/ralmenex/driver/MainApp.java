/*
 * At application start, clears the shared static location, marks the app as backgrounded and
 * installs the logging crash handler.
 */
package com.ralmenex.driver;

import android.app.Application;
import android.location.Location;

/**
 * Init Crash Handler
 */
public class MainApp extends Application {

    public static final int STATE_FOREGROUND = 1;
    public static final int STATE_BACKGROUND = 0;
    public static int applicationState;

    public static Location lastLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        lastLocation = null;
        applicationState = STATE_BACKGROUND;
        // Built before installation so that it keeps the previous default handler to forward to.
        ExceptionHandler exceptionHandler = new ExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }
}
