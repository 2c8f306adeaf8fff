/*
 * Checks that MainApp.onCreate installs an ExceptionHandler, which logs a crash under the thread's
 * name and then passes it to the handler that was set before.
 */
package com.ralmenex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggingTest {

    @Test
    public void anUncaughtExceptionIsLoggedAndHandedToThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // This handler is installed before onCreate so that it becomes the previous handler which
        // ExceptionHandler passes crashes to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            ((MainApp) RuntimeEnvironment.getApplication()).onCreate();
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("meter jammed");
            }, "meter");
            crashing.start();
            // join makes sure the handler, which runs on the dying thread, has finished before the
            // asserts.
            crashing.join();

            assertEquals("meter jammed", handedOn.get(0).getMessage());
            assertTrue(ShadowLog.getLogsForTag("meter").get(0).msg.contains("meter jammed"));
        } finally {
            // The original is restored so later tests keep their usual uncaught-exception
            // handling.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
