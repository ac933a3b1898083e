/*
 * Sends the app's JSON requests over HttpURLConnection and turns every outcome into a
 * CompassHttpResult. Blocking calls run execute on the caller's thread. Asynchronous calls post
 * didStartRequest to the main thread, run execute on the pool, and pass the result to deliver.
 * execute checks connectivity first, then writes the headers and body and reads the reply, turning
 * no network, status 400 or above, an unreadable reply, and I/O failures into ErrorHttpResult
 * instead of throwing.
 */
package com.pelnenix.bearing.net.httpclient;

import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.net.response.Result;
import com.pelnenix.net.response.ResultException;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The app's HTTP client to the hub (HttpURLConnection). Bodies are JSON; every request carries the
 * User-Agent, {@code PelneNix-Release} and {@code Udid} headers. The asynchronous calls run on a worker
 * pool and tell their callback on the main thread: didStartRequest, then didFinishRequest or
 * didFinishWithError.
 */
public class CompassHttpClient {

    private static final String TAG = CompassHttpClient.class.getSimpleName();
    /**
     * Used for both the connect and the read timeout, so one request can wait about 30 seconds in
     * all.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final String JSON = "application/json; charset=utf-8";
    /**
     * A single shared instance, so all callers share one worker pool.
     */
    private static final CompassHttpClient INSTANCE = new CompassHttpClient();

    /**
     * A cached pool creates threads as needed and reuses idle ones, so queued requests do not wait
     * for each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private CompassHttpClient() {
    }

    public static CompassHttpClient getInstance() {
        return INSTANCE;
    }

    public void post(String url, JSONObject body, HttpClientResultCallback callback) {
        // A null body is sent as "{}", because jsonBytes turns null into that text.
        enqueue("POST", url, jsonBytes(body), JSON, callback);
    }

    public void put(String url, JSONObject body, HttpClientResultCallback callback) {
        enqueue("PUT", url, jsonBytes(body), JSON, callback);
    }

    /** A blocking PUT, for worker threads; never null. */
    public CompassHttpResult synchronousPut(String url, JSONObject body) {
        return execute("PUT", url, jsonBytes(body), JSON);
    }

    /** A blocking request with an optional JSON body, for worker threads; never null. */
    public CompassHttpResult synchronousRequest(String method, String url, JSONObject body) {
        // A null body sends neither a body nor a Content-Type header, unlike the other calls,
        // which send "{}".
        return execute(method, url, body == null ? null : jsonBytes(body), body == null ? null : JSON);
    }

    /** A blocking GET, for worker threads; never null. */
    public CompassHttpResult synchronousGet(String url) {
        return execute("GET", url, null, null);
    }

    /** A blocking POST, for worker threads; never null. */
    public CompassHttpResult synchronousPost(String url, JSONObject body) {
        return execute("POST", url, jsonBytes(body), JSON);
    }

    /**
     * POSTs the image as multipart/form-data to targetUrl: each field of the upload form but "target"
     * as a text part, then the image as the part "file" (image/png or image/jpeg, as its bytes say).
     */
    public void uploadJpeg(String targetUrl, byte[] data, JSONObject uploadForm, HttpClientResultCallback callback) {
        // A random boundary is very unlikely to appear inside the field values or the image bytes.
        String boundary = "----" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Iterator<String> keys = uploadForm.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The "target" entry of the form is left out of the parts.
                if (!"target".equals(key)) {
                    writeText(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
                    body.write(uploadForm.optString(key).getBytes(StandardCharsets.UTF_8));
                    writeText(body, "\r\n");
                }
            }
            // The first four bytes are checked against the PNG signature; anything else, including
            // data of four bytes or fewer, is labelled JPEG.
            boolean png = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
            writeText(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo."
                    + (png ? "png" : "jpg") + "\"\r\nContent-Type: " + (png ? "image/png" : "image/jpeg") + "\r\n\r\n");
            body.write(data);
            // The closing boundary ends with "--", which marks the last part.
            writeText(body, "\r\n--" + boundary + "--\r\n");
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
            throw new IllegalStateException(e);
        }
        enqueue("POST", targetUrl, body.toByteArray(), "multipart/form-data; boundary=" + boundary, callback);
    }

    private void enqueue(final String method, final String url, final byte[] body, final String contentType,
                         final HttpClientResultCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        if (callback != null) {
            // Posted before the work is queued, so didStartRequest reaches the main queue ahead of
            // the finish message, which is posted only after execute returns.
            mainHandler.post(callback::didStartRequest);
        }
        // The request runs even without a callback; deliver then drops the result.
        executor.execute(() -> deliver(execute(method, url, body, contentType), callback));
    }

    /** Reports the result to the callback, if any, on the main thread. */
    public static void deliver(final CompassHttpResult result, final HttpClientResultCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            // An error takes precedence over the result, so the callback gets exactly one of the
            // two finish calls.
            if (result.getError() != null) {
                callback.didFinishWithError(result.getError());
            } else {
                Result parsed = result.getResult();
                // A result that did not parse into an object is passed on as null, together with
                // its status and headers.
                callback.didFinishRequest(result.getStatusCode(), result.getHeaders(), parsed == null ? null : parsed.getObject());
            }
        });
    }

    private CompassHttpResult execute(String method, String url, byte[] body, String contentType) {
        // Offline is reported as status 0 with no headers, and no connection is opened.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return new ErrorHttpResult(0, null, new HubError(HubError.HubErrorCode.DEVICE_OFFLINE, "device is offline"));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
            connection.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
            String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
            if (udid != null) {
                connection.setRequestProperty("Udid", udid);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // A fixed length is set from the exact byte count, so the body is sent with a
                // Content-Length instead of in chunks.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }

            int status = connection.getResponseCode();
            HttpHeaders headers = new HttpHeaders(connection.getHeaderFields());
            // At status 400 or above the reply is read from the error stream; when that stream is
            // null, readBody returns null content.
            String content = readBody(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 400) {
                CCLogger.warn(TAG, "execute", method + " " + url + " -> " + status);
                // The error keeps the status and headers, and fromHttpStatus is given the raw
                // reply text.
                return new ErrorHttpResult(status, headers, HubError.fromHttpStatus(status, content));
            }
            try {
                return new CompassHttpResult(status, headers, Result.fromContent(content, connection.getContentType()), null);
            } catch (ResultException e) {
                CCLogger.error(TAG, "execute", method + " " + url + ": unreadable reply", e);
                // A reply that cannot be read keeps its status and headers and becomes an UNKNOWN
                // error.
                return new ErrorHttpResult(status, headers, new HubError(HubError.HubErrorCode.UNKNOWN, e.getMessage()));
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "execute", method + " " + url + " failed", e);
            // I/O failures, timeouts among them, are reported with status 0 and no headers.
            return new ErrorHttpResult(0, null, HubError.fromException(e));
        } finally {
            if (connection != null) {
                // Runs on every path after the connection was opened, including the early returns
                // for errors.
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        // try-with-resources closes the stream it was given, even when reading fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The reply is always decoded as UTF-8, whatever charset the Content-Type header
            // names.
            return out.toString("UTF-8");
        }
    }

    private static byte[] jsonBytes(JSONObject body) {
        return (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
    }

    private static void writeText(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }
}
