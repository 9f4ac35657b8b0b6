/*
 * Reports connectivity from the ConnectivityManager and performs blocking JSON GET and form POST
 * requests. Both requests share openConnection, which applies the timeouts, the user agent and the
 * WebView cookies for the URL. Both return null on any failure instead of throwing.
 * initUserAgentStringWithContext should run before the first request, or the plain system agent is
 * sent.
 */
package cn.com.obrafen.modernlady.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network state and JSON requests. Requests carry the app's user agent and the web views' cookies
 * for the URL, so the server sees the same login as the pages.
 */
public class ConnectionUtils {

    private static final String TAG = ConnectionUtils.class.getSimpleName();

    private static final String ENCODING = "UTF-8";
    /**
     * Applies separately to connecting and to each read, so a slow request can take longer than 15
     * s in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /** Set by initUserAgentStringWithContext; the web views send it too. */
    public static String USER_AGENT = System.getProperty("http.agent");

    /**
     * The system agent followed by "iLady/<versionName>", e.g. "Dalvik/2.1.0 (...) iLady/1.0".
     */
    public static void initUserAgentStringWithContext(Context context) {
        // Starts empty, so a failed package lookup still yields an agent ending in "iLady/".
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info: " + e.getMessage());
        }
        String system = System.getProperty("http.agent");
        // The fallback applies when the VM gives no http.agent, e.g. "Android 9; Pixel iLady/1.0".
        if (TextUtils.isEmpty(system)) {
            system = "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL;
        }
        // versionName can be null in the package info, and that also becomes an empty version.
        USER_AGENT = system + " iLady/" + (version == null ? "" : version);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // With no active network, or with one that is still connecting, this returns false.
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Requires the active network to be Wi-Fi. A connected Wi-Fi that is not the active
        // network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * GETs the URL and parses the body as a JSON object. Returns null on any failure.
     */
    public static JSONObject fetchJsonObjectByRequestingUrl(String urlString) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(urlString);
            // getInputStream throws an IOException for an HTTP error status, so a 404 or 500 also
            // comes back as null. A body that is not a JSON object fails in the parser.
            return new JSONObject(getResponseContentString(connection.getInputStream()));
        } catch (IOException | JSONException | RuntimeException e) {
            Log.e(TAG, "request failed, url=" + urlString + " message=" + e.getMessage());
            return null;
        } finally {
            // Runs on both the success and the failure path. When openConnection itself fails,
            // there is nothing to disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * POSTs the parameters as a url-encoded form and parses the body as a JSON object. Returns null
     * on any failure.
     */
    public static JSONObject postAndFetchJsonObjectByRequestingUrl(String urlString, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // A null map throws inside the try and returns null. Keys and values are encoded
            // separately, e.g. {"q":"a b"} becomes "q=a+b", with pairs joined by '&'.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), ENCODING)).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), ENCODING));
            }
            // The body is encoded before the connection opens, so its exact length is known for
            // fixed-length streaming.
            byte[] body = form.toString().getBytes(ENCODING);

            connection = openConnection(urlString);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + ENCODING);
            // Sends a Content-Length of exactly this many bytes. Writing more or fewer would make
            // the request fail.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream output = connection.getOutputStream();
            output.write(body);
            // The body must be complete before getInputStream reads the response.
            output.close();

            return new JSONObject(getResponseContentString(connection.getInputStream()));
        } catch (IOException | JSONException | RuntimeException e) {
            Log.e(TAG, "post failed, url=" + urlString + " message=" + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection openConnection(String urlString) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // USER_AGENT can be null when http.agent is unset and init has not run. In that case the
        // connection's own default agent is used.
        if (USER_AGENT != null) {
            connection.setRequestProperty("User-Agent", USER_AGENT);
        }
        // Cookies come from the WebView cookie store for this exact URL, so a login made in a page
        // carries over.
        String cookies = CookieManager.getInstance().getCookie(urlString);
        if (!TextUtils.isEmpty(cookies)) {
            connection.setRequestProperty("Cookie", cookies);
        }
        return connection;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String getResponseContentString(InputStream inputStream) throws IOException {
        // The stream is always decoded as UTF-8, whatever charset the response declares.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, ENCODING));
        try {
            StringBuilder content = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                content.append(buffer, 0, count);
            }
            return content.toString();
        } finally {
            // Closing the reader also closes the wrapped stream, even when reading fails.
            reader.close();
        }
    }

    /**
     * Parses the JSON body a failed request carried in its error stream. Returns null when there
     * is no error body to read.
     */
    public static JSONObject handleError(HttpURLConnection connection) throws JSONException {
        // This is null when the request did not fail or the server sent no body.
        InputStream errorStream = connection.getErrorStream();
        if (errorStream == null) {
            return null;
        }
        try {
            // A JSONException from a malformed body reaches the caller, but a read error returns
            // null.
            return new JSONObject(getResponseContentString(errorStream));
        } catch (IOException e) {
            Log.e(TAG, "can't read the error body: " + e.getMessage());
            return null;
        }
    }
}
