/*
 * Runs each HTTP request on a new thread with HttpURLConnection and delivers the outcome on the
 * main looper. execute() turns a byte[] or Map body into bytes. It moves them into the query
 * string for GET and sends them for POST, then reads the whole 2xx response. The bytes are parsed
 * as JSON for a JsonCallback or passed on raw. Any exception becomes onError with its message, and
 * exactly one of the two callbacks runs.
 */
package cn.norrovia.utils;

import android.os.Handler;
import android.os.Looper;

import cn.norrovia.base.ULLog;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP requests on a background thread; the callback runs on the main thread.
 */
public class ULHttpUtil {
    private static final String TAG = "ULHttpUtil";
    /**
     * Used for both the connect and the read timeout, in milliseconds, so each phase can stall for
     * up to 15 s.
     */
    private static final int TIMEOUT = 15000;

    public enum Method {
        GET, POST
    }

    /** FORM: the map's fields url-encoded; BODY: the bytes as they are. Both are posted. */
    public enum RequestType {
        FORM, BODY
    }

    public static class Request {
        final String url;
        final Map<String, String> headers;
        /**
         * Only byte[] and Map are read by execute; any other object sends no body.
         */
        final Object body;
        final Method method;

        public Request(String url) {
            this(url, null, null, Method.GET);
        }

        /** body: a Map of form fields or a byte[]. */
        public Request(String url, Map<String, String> headers, Object body, Method method) {
            this.url = url;
            this.headers = headers;
            this.body = body;
            this.method = method;
        }

        /**
         * type is not stored: both values give POST, and the class of the body decides how it is
         * encoded.
         */
        public Request(String url, Map<String, String> headers, Object body, RequestType type) {
            this(url, headers, body, Method.POST);
        }
    }

    public interface Callback {
        void onResult(Object result);

        void onError(String message);

        /**
         * request() picks this out with instanceof, so only subclasses of it get their bytes
         * parsed as JSON before delivery.
         */
        abstract class JsonCallback implements Callback {
            public abstract void onJsonResult(JsonValue result);

            @Override
            public void onResult(Object result) {
                onJsonResult((JsonValue) result);
            }
        }

        abstract class BytesCallback implements Callback {
            public abstract void onResult(byte[] result);

            @Override
            public void onResult(Object result) {
                onResult((byte[]) result);
            }
        }
    }

    public static class ParamsBuilder {
        /**
         * LinkedHashMap keeps insertion order, so the fields are encoded in the order they were
         * put.
         */
        private final Map<String, Object> params = new LinkedHashMap<>();

        public ParamsBuilder put(String key, Object value) {
            params.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            // Returns the builder's own map, so later put calls change a map already handed out.
            return params;
        }
    }

    public static ParamsBuilder paramsBuilder() {
        return new ParamsBuilder();
    }

    public static void request(final Request request, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                String error = null;
                try {
                    byte[] bytes = execute(request);
                    // Parsing is inside the try, so a body that is not valid JSON reaches onError
                    // like a network failure.
                    result = callback instanceof Callback.JsonCallback
                            ? Json.parse(new String(bytes, StandardCharsets.UTF_8)) : bytes;
                } catch (Exception e) {
                    ULLog.error(TAG, request.url + ":" + e);
                    result = null;
                    error = String.valueOf(e.getMessage() == null ? e : e.getMessage());
                }
                final Object finalResult = result;
                final String finalError = error;
                // Both outcomes are posted to the main looper, so callbacks may touch views; the
                // worker thread ends after posting.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError != null) {
                            callback.onError(finalError);
                        } else {
                            callback.onResult(finalResult);
                        }
                    }
                });
            }
        }).start();
    }

    private static byte[] execute(Request request) throws Exception {
        byte[] body = null;
        String contentType = null;
        if (request.body instanceof byte[]) {
            body = (byte[]) request.body;
        } else if (request.body instanceof Map && !((Map<?, ?>) request.body).isEmpty()) {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) request.body).entrySet()) {
                // Keys and values are URL-encoded as UTF-8 and joined with &, e.g. {a=1, b=x y}
                // gives a=1&b=x+y.
                form.append(form.length() > 0 ? "&" : "")
                        .append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            body = form.toString().getBytes(StandardCharsets.UTF_8);
            contentType = "application/x-www-form-urlencoded";
        }
        String url = request.url;
        if (request.method == Method.GET && body != null) {
            // The query is joined with & when the URL already has a ?, e.g. a URL ending in ?x=1
            // plus a=1 ends in ?x=1&a=1. A byte[] body is appended as UTF-8 text the same way.
            url += (url.contains("?") ? "&" : "?") + new String(body, StandardCharsets.UTF_8);
            body = null;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod(request.method.name());
        // The form type is set before the caller's headers, so a Content-Type in headers replaces
        // it; a byte[] body gets no type of its own.
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        if (request.headers != null) {
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        int code = conn.getResponseCode();
        // A non-2xx code throws before the body is read, so the error text is only the code, e.g.
        // "http code 404".
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new Exception("http code " + code);
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
