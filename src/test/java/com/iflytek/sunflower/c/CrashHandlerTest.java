/*
 * Checks under Robolectric what happens after d.a is given the application: a crash handed to the
 * default uncaught-exception handler must be written to sunflower_crash.log in the app's files
 * directory, and the same Throwable must still reach the handler that was installed before.
 */
package com.iflytek.sunflower.c;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashIsRecordedThenPassedToPreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passed = new Throwable[1];
        try {
            // A recording handler is installed before d.a runs, so passed[0] shows whether the
            // crash reaches the handler that was current at that moment. A one-slot array is used
            // because the lambda cannot assign a local variable.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passed[0] = ex);
            Application app = RuntimeEnvironment.getApplication();
            d.a(app);
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passed[0]);
            String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "sunflower_crash.log").toPath()), "utf-8");
            assertTrue(log, log.contains("java.lang.RuntimeException: boom"));
        } finally {
            // The default handler is JVM-wide, so it is restored here to keep later tests in the
            // same process from inheriting either handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
