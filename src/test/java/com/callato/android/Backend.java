package com.callato.android;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/** Test helper: starts the backend stand-in and lets Volley's replies reach the main thread. */
final class Backend {
    private Backend() {
    }

    static void start() {
        try {
            backend.BackendStub.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The live threads whose class name starts with the prefix: "com.android.volley." for request queues. */
    static Set<Thread> threads(String classPrefix) {
        Set<Thread> threads = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith(classPrefix)) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Waits until each such thread started since {@code before} has ended. */
    static void waitForThreadsToEnd(String classPrefix, Set<Thread> before) {
        waitFor(classPrefix + " threads to end", () -> before.containsAll(threads(classPrefix)));
    }

    /** A call to the backend as another party (or the server's own side) makes it. */
    static JSONObject call(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds (10 s at most). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }
}
