/*
 * Throws an uncaught exception on a plain thread and checks that the crash report reaches the test
 * server. It does this by capturing System.out, where that server logs each report it stores.
 */
package com.qz.nearby.business.errorreporter;

import com.qz.nearby.business.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExceptionReporterTest {

    @Test
    public void uncaughtExceptionIsReportedToTheServer() throws Exception {
        TestApp.server();
        // the server stand-in logs each crash report it stores on its console
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Auto-flush is on so the captured text is complete when it is read.
        System.setOut(new PrintStream(console, true));
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("boom in the worker");
                }
            });
            t.start();
            // join returns only after the thread ends, and the thread's uncaught-exception
            // handling happens before that.
            t.join();
        } finally {
            // Restored in finally so later tests print to the real console even if the thread code
            // throws.
            System.setOut(out);
        }

        assertTrue(console.toString().contains("crash report"));
        assertTrue(console.toString().contains("boom in the worker"));
    }
}
