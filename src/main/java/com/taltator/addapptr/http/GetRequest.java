/*
 * Runs an HTTP GET on a new thread that the constructor starts, then hands the outcome to a
 * listener on the main looper. fetch does the blocking work and returns the body as a UTF-8
 * string, or null for a non-2xx status or any IOException or RuntimeException. The posted runnable
 * turns that null into onGetRequestError. Requests share only the static main-looper Handler, and
 * a request cannot be cancelled once it has been constructed.
 */
package com.taltator.addapptr.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * An HTTP GET started at construction on a background thread. The answer arrives on the main
 * looper: the body for a 2xx response, an error for anything else.
 */
public class GetRequest {

    public interface GetRequestListener {
        void onGetRequestResponse(String response);

        void onGetRequestError();
    }

    /**
     * A single Handler bound to the main looper serves all requests, so every listener callback
     * runs on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param headers request headers to send, or null for none
     */
    public GetRequest(final String url, final Map<String, String> headers, final GetRequestListener listener,
                      final int connectTimeout, final int readTimeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The blocking connect and read stay on the background thread. Only the finished
                // String crosses over to the main thread.
                final String body = fetch(url, headers, connectTimeout, readTimeout);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null stands for every failure. An empty 2xx body therefore arrives as
                        // the empty string through onGetRequestResponse, not as an error.
                        if (body != null) {
                            listener.onGetRequestResponse(body);
                        } else {
                            listener.onGetRequestError();
                        }
                    }
                });
            }
        }).start();
    }

    private static String fetch(String url, Map<String, String> headers, int connectTimeout, int readTimeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = connection.getResponseCode();
            // Example: 204 passes and its empty body becomes "". A 404, or a 3xx that the
            // connection did not follow, returns null before any body is read.
            if (status < 200 || status >= 300) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // Runs after the early return and after caught failures too, so the connection is
            // released on every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
