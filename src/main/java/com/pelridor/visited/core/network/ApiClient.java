/*
 * Sends JSON requests over HttpURLConnection on a shared thread pool and hands each answer back on
 * the main looper. get and post both go through send, which reads the base URL and the current
 * user id on the caller's thread. request then makes the blocking call and returns either a
 * JsonResponse or an ApiError. The listener gets exactly one callback per call, onSuccess or
 * onError, always on the main thread.
 */
package com.pelridor.visited.core.network;

import android.os.Handler;
import android.os.Looper;

import com.pelridor.visited.R;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.model.state.AuthResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JSON requests to the API server at the address the api_url setting names. The signed-in user's
 * id goes with each request; answers come back on the main thread.
 */
public final class ApiClient {
    public interface ApiClientListener {
        void onSuccess(ApiResponse response);
        void onError(ApiError error);
    }

    /**
     * A cached pool gives each request in flight its own thread and reuses idle ones, so
     * concurrent calls do not wait behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void get(String path, ApiClientListener listener) {
        send("GET", path, null, listener);
    }

    public static void post(String path, JSONObject body, ApiClientListener listener) {
        send("POST", path, body, listener);
    }

    private static void send(final String method, String path, final JSONObject body, final ApiClientListener listener) {
        AppState state = AppState.getInstance();
        // The path is appended to the configured base URL as is, with no separator added.
        final String url = state.getContext().getString(R.string.api_url) + path;
        AuthResult auth = state.getAuthResult();
        // Read once, before the thread switch, so a sign-out after the call starts does not change
        // this request; with no signed-in user no X-User header is sent.
        final String user = auth == null ? null : auth.getUserId();
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override public void run() {
                // Runs on the worker thread; request turns I/O and JSON failures into an ApiError
                // instead of throwing, so the callback is still posted.
                final Object result = request(method, url, user, body);
                main.post(new Runnable() {
                    @Override public void run() {
                        // Anything that is not an ApiError is a response, since request returns
                        // only these two types.
                        if (result instanceof ApiError) {
                            listener.onError((ApiError) result);
                        } else {
                            listener.onSuccess((ApiResponse) result);
                        }
                    }
                });
            }
        });
    }

    /**
     * A JsonResponse for a 2xx answer, else an ApiError with the server's "error" message.
     */
    private static Object request(String method, String url, String user, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // 10000 ms each for connecting and for reading; a timeout surfaces as an IOException
            // and becomes an ApiError with code 0.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (user != null) {
                connection.setRequestProperty("X-User", user);
            }
            if (body != null) {
                // Only a request with a body writes one; get passes null, so it sends no
                // Content-Type.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Statuses of 300 and above are read from the error stream rather than the input
            // stream.
            int code = connection.getResponseCode();
            InputStream in = code < 300 ? connection.getInputStream() : connection.getErrorStream();
            // With the \A delimiter, next() returns the whole stream as a single token; an empty
            // body has no token and is parsed as {}.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            // For example, 404 with the body {"error":"no user"} gives ApiError(404, "no user");
            // an error body without an error field gives an empty message.
            return code < 300 ? new JsonResponse(json) : new ApiError(code, json.optString("error"));
        } catch (IOException | JSONException e) {
            // Code 0 marks a failure with no HTTP status, such as a refused connection, a timeout,
            // or a body that is not a JSON object.
            return new ApiError(0, e.getMessage());
        }
    }
}
