package com.solsara.lighting.control.http;

import android.text.TextUtils;
import android.util.Log;

import com.solsara.lighting.control.LightRequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Plain HTTP client for the light. An empty data string is sent as a GET, anything else as a JSON
 * POST. Each request runs on a new thread; the callback gets onStart and then exactly one of
 * onFinished (2xx, with the body text) or onFailed (any error or other status), on that thread.
 */
public class HttpRequestUtils {
    private static final String TAG = "HttpRequestUtils";
    // Connect and read each fit inside HttpController's 2000 ms wait for the callback.
    private static final int CONNECT_TIMEOUT = 1000;
    private static final int READ_TIMEOUT = 1000;

    public static void HttpRequest(final String url, final String data, final LightRequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                String body;
                try {
                    body = execute(url, data);
                } catch (Exception e) {
                    Log.e(TAG, "request " + url + " failed: " + e);
                    body = null;
                }
                if (body != null) {
                    callback.onFinished(body);
                } else {
                    callback.onFailed();
                }
            }
        }, "HttpRequest").start();
    }

    /**
     * Returns the body text of a 2xx answer, or null for any other status.
     */
    private static String execute(String url, String data) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (TextUtils.isEmpty(data)) {
                connection.setRequestMethod("GET");
            } else {
                byte[] bytes = data.getBytes(UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = connection.getOutputStream();
                os.write(bytes);
                os.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "request " + url + " answered " + code);
                return null;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();
            return new String(bos.toByteArray(), UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
