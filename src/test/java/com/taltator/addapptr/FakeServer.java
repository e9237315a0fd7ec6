/*
 * Answers every https URL the code opens from in-memory maps, through a URL handler installed when
 * the class is first loaded. A URL given a body answers 200 with it. Any other URL fails with
 * ConnectException when its response code is read. Tests call reset, register bodies with serve or
 * serveSlowly, and use awaitMain to pump the main looper while background requests finish.
 */
package com.taltator.addapptr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the code's HTTPS requests in tests: a URL given a body answers 200 with it, any other
 * is out of reach.
 */
public final class FakeServer {

    /**
     * Bodies keyed by the full URL string; a concurrent map, because requests read it from
     * background threads while tests write it.
     */
    private static final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Delay in milliseconds before a body is handed out, keyed the same way.
     */
    private static final Map<String, Long> delays = new ConcurrentHashMap<>();

    static {
        // The factory can be set only once per JVM, and the static initializer runs once for this
        // class. Returning null for other protocols leaves them to their default handlers.
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (!"https".equals(protocol)) {
                    return null;
                }
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) {
                        return connectionTo(url);
                    }
                };
            }
        });
    }

    /**
     * connect and disconnect do nothing. The maps are consulted only when the response code or
     * body is read, so a body served after the connection was opened still counts.
     */
    private static HttpURLConnection connectionTo(final URL url) {
        return new HttpURLConnection(url) {
            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public int getResponseCode() throws IOException {
                if (!bodies.containsKey(url.toString())) {
                    throw new ConnectException("out of reach: " + url);
                }
                return 200;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                // The delay runs on the reading thread, and an interrupt during the sleep becomes
                // InterruptedIOException.
                if (delays.containsKey(url.toString())) {
                    try {
                        Thread.sleep(delays.get(url.toString()));
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                return new ByteArrayInputStream(bodies.get(url.toString()).getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    public static void reset() {
        bodies.clear();
        delays.clear();
    }

    public static void serve(String url, String body) {
        bodies.put(url, body);
    }

    /**
     * Answers like serve, but only after the given time, as a slow network would.
     */
    public static void serveSlowly(String url, String body, long millis) {
        delays.put(url, millis);
        bodies.put(url, body);
    }

    /**
     * Runs the main looper until the background requests have answered and the condition holds.
     */
    public static void awaitMain(Callable<Boolean> condition) throws Exception {
        // After 5000 ms it returns even if the condition never held, so callers must check their
        // result themselves. The 10 ms sleep gives background threads time between idles.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call() || System.currentTimeMillis() > deadline) {
                return;
            }
            Thread.sleep(10);
        }
    }
}
