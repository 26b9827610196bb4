// Stand-in for the core SDK's base API class: blocking HTTP calls to a host taken from a setting.
package cn.mucang.android.core.api;

import android.content.Context;
import android.net.Uri;

import cn.mucang.android.core.api.exception.ApiException;
import cn.mucang.android.core.api.exception.HttpException;
import cn.mucang.android.core.api.exception.InternalException;
import cn.mucang.android.core.config.AppRuntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The host is the system property "core.api.host", else the string "api_host" in the
 * SharedPreferences file "core_api", else http://localhost. Call from a worker thread.
 */
public abstract class BaseApi {

    public static final String HOST_PROPERTY = "core.api.host";
    public static final String PREFS = "core_api";
    public static final String PREF_HOST = "api_host";
    private static final String DEFAULT_HOST = "http://localhost";
    private static final int TIMEOUT_MS = 10000;

    protected String getApiHost() {
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null || host.length() == 0) {
            Context context = AppRuntime.getContext();
            host = context == null ? null
                    : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_HOST, null);
        }
        if (host == null || host.length() == 0) {
            host = DEFAULT_HOST;
        }
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /** GET host + path; the response body. */
    protected String httpGet(String path) throws ApiException, HttpException, InternalException {
        return request(path, null, null);
    }

    /** POST host + path with params form-encoded; the response body. */
    protected String httpPost(String path, Map<String, String> params)
            throws ApiException, HttpException, InternalException {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
            }
        }
        return request(path, body.toString().getBytes(StandardCharsets.UTF_8),
                "application/x-www-form-urlencoded; charset=UTF-8");
    }

    /**
     * POST host + path with the bytes as the body of the given content type (GET when body is
     * null); the response body.
     */
    protected String request(String path, byte[] body, String contentType)
            throws ApiException, HttpException, InternalException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getApiHost() + path).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new ApiException("HTTP " + code + " for " + path);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return new String(bytes.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new HttpException("网络连接失败", e);
        } catch (RuntimeException e) {
            throw new InternalException(String.valueOf(e.getMessage()), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
