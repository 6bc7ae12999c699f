/*
 * Sends encrypted form POSTs over HTTPS on background threads and decodes the replies. post
 * flattens params into an unencoded query, encrypts it with NetSec, sends it as one URL-encoded
 * field named i, and hands the text body or an error string to a ResponseListener on the worker
 * thread. parseResponse decrypts such a body, unwraps its status/data envelope and shows the
 * server message through UiHelper on failure. Connections reach only hosts listed in trustedHosts
 * via hostnameVerifier, and reportError builds on post with a small retry counter.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.privirix.qcsdk.util.NetSec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public final class HttpClient {
    /**
     * Matched by exact string equality in hostnameVerifier, so an entry must match the URL's host
     * spelling exactly.
     */
    public static String[] trustedHosts = {"sdk.gamevendor.example", "sdk-hw.gamevendor.example", "graph.facebook.com"};

    /**
     * Defaults to code 200; body is filled only on HTTP 200 and message only on other codes.
     */
    public static class HttpResponse {
        public String body = null;
        public int code = 200;
        public String message = null;
    }

    /**
     * An empty hostname is rejected first; otherwise the host must be listed and also pass the
     * platform's default certificate-to-host check.
     */
    public static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (TextUtils.isEmpty(hostname)) {
                return false;
            }

            // Only listed hosts, and the certificate must still match the host
            return Arrays.asList(trustedHosts).contains(hostname)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Joins entries as key=value pairs separated by &, in map iteration order; with encode true,
     * {a:1, b:"x y"} gives "a=1&b=x+y". The encoded branch skips null values, while the unencoded
     * branch writes them as "null".
     */
    public static String buildQuery(Map<String, Object> params, boolean encode) {
        StringBuilder result = new StringBuilder();
        if (encode) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value == null) {
                    continue;
                }

                String encodeName = null;
                String encodeVal = null;
                try {
                    encodeName = URLEncoder.encode(key, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    encodeVal = URLEncoder.encode(value.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                result.append(encodeName).append("=").append(encodeVal).append("&");
            }
        } else {
            for (String key : params.keySet()) {
                result.append(key).append("=").append(params.get(key)).append("&");
            }
        }

        // Drops the trailing separator; an empty map yields "".
        if (result.length() > 0 && result.charAt(result.length() - 1) == '&') {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    public static JSONObject parseResponse(String response, Activity activity) {
        try {
            // A null body, or one whose length is not a multiple of 4, is rejected before
            // decryption; length 10 gives 10 & 3 = 2, so it returns null.
            if (response == null || (response.length() & 0b11) != 0) {
                UiHelper.dismissTopOverlay();
                return null;
            }

            String result = null;
            try {
                // A decryption failure leaves result null and takes the dismiss-and-return-null
                // path.
                result = NetSec.decryptNetAES256CBC(response, NetSec.key, NetSec.iv);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result == null) {
                UiHelper.dismissTopOverlay();
                return null;
            } else {
                JSONObject res = new JSONObject(result);
                // A missing status or data key throws JSONException, caught below, so null is
                // returned without dismissing the overlay.
                boolean isSuccessful = res.getBoolean("status");
                if (isSuccessful) {
                    return res.getJSONObject("data");

                } else {
                    String message = res.getString("message");
                    // The message goes to a dialog on the given activity when one is passed,
                    // otherwise to a general alert; the method still returns null.
                    if (activity != null) {
                        UiHelper.showDialog(message, 0, activity);
                    } else {
                        UiHelper.showAlert(message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Posts a diagnostic line made of the platform SDK level, the error text and the session
     * account as JSON to the fixed error endpoint, without waiting for the result.
     */
    public static void reportError(String error) {
        String baseUrl = "https://sdk-hw.gamevendor.example/error";
        String onErrorMessage = "Android" + android.os.Build.VERSION.SDK_INT + " SDK2.1.3-Slime ";
        onErrorMessage += error + " ";
        onErrorMessage = onErrorMessage + Session.instance.toJson(Session.instance.account).toString();
        Log.e("HttpUtil", "reportError - " + onErrorMessage);
        Map<String, Object> params = new HashMap();
        params.put("message", onErrorMessage);

        ResponseListener callback = new ResponseListener() {
            // The counter lives in this listener and each retry passes the same listener back to
            // post, so attempts stop after three: 3 to 2 retries, 2 to 1 retries, 1 to 0 stops.
            int retries = 3;

            @Override
            public void onResponse(HttpResponse result) {
            }

            @Override
            public void onError(String error) {
                retries--;
                if (retries > 0) {
                    post(baseUrl, null, params, this);
                }
                // Logged on every failure, including the last one, which is not retried.
                Log.i("HttpUtil", "Report error time out " + retries + " " + error);
            }
        };
        post(baseUrl, null, params, callback);
    }

    public interface ResponseListener {
        void onResponse(HttpResponse response);

        void onError(String error);
    }

    /**
     * Returns at once; the request runs on a new thread, and callback, which is always invoked
     * exactly once there rather than on the main thread, must be non-null.
     */
    public static void post(@NonNull final String url, final Map<String, String> headers, final Map<String, Object> params, final ResponseListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                BufferedReader reader = null;
                HttpResponse response = new HttpResponse();
                String error = null;
                String postDataString = null;
                // With null params no body is written and output is never enabled on the
                // connection.
                if (params != null) {
                    String queryPostData = buildQuery(params, false);
                    String encryptText = null;
                    try {
                        encryptText = NetSec.encryptNetAES256CBC(queryPostData, NetSec.key, NetSec.iv);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If encryption threw, encryptText is null, buildQuery skips the entry and the
                    // body is sent as an empty string.
                    Map<String, Object> newPostData = new HashMap<>();
                    newPostData.put("i", encryptText);
                    postDataString = buildQuery(newPostData, true);
                }

                HttpsURLConnection conn = null;
                try {
                    URL u = new URL(url);
                    String protocol = u.getProtocol();
                    // A non-HTTPS URL is only logged; conn stays null and the default response,
                    // code 200 with a null body, is delivered to onResponse.
                    if (!protocol.toLowerCase().equals("https")) {
                        Log.e("QcHttp", url + " not https, ignore");
                    } else {
                        conn = (HttpsURLConnection) u.openConnection();
                        // Five-second connect and read limits; hitting either lands in the
                        // SocketTimeoutException branch.
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);       // parameter in milliseconds
                        conn.setRequestMethod("POST");
                        conn.setUseCaches(false);
                        if (postDataString != null) {
                            conn.setDoOutput(true);
                        }
                        // Set per connection so the allowlist check applies to this request only.
                        conn.setHostnameVerifier(hostnameVerifier);
                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                String header = headers.get(key);
                                conn.setRequestProperty(key, header);
                            }
                        }
                        conn.connect();

                        if (postDataString != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                conn.getOutputStream().write(postDataString.getBytes(StandardCharsets.UTF_8));
                            } else {
                                conn.getOutputStream().write(postDataString.getBytes("UTF-8"));
                            }
                            conn.getOutputStream().flush();
                            conn.getOutputStream().close();
                        }

                        response.code = conn.getResponseCode();
                        // Non-200 replies still go to onResponse, carrying the code and status
                        // message with a null body.
                        if (HttpsURLConnection.HTTP_OK != response.code) {
                            response.message = conn.getResponseMessage();
                            Log.e("QcHttp", response.message);
                        } else {
                            is = conn.getInputStream();
                            StringBuilder result = new StringBuilder();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                            } else {
                                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                            }
                            String line;

                            // readLine drops line terminators, so a multi-line body is joined
                            // without newlines, which keeps the length check in parseResponse
                            // meaningful.
                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }
                            response.body = result.toString();
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // A timeout reports through onError with the exception message and also posts
                    // a TimeoutNotifier to the main thread.
                    response = null;
                    error = e.getLocalizedMessage();
                    UiHelper.runOnMainThread(new TimeoutNotifier(e));
                    Log.e("HttpUtil", url + " timeout");
                } catch (Exception e) {
                    // Any other failure, including a malformed URL or IO error, reports through
                    // onError with the exception's toString.
                    response = null;
                    error = e.toString();
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }

                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    // Disconnect runs after the streams are closed, whether or not the request
                    // succeeded.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // A null response means an exception was caught; otherwise the response holds
                // whatever code, body or message was set above.
                if (response != null) {
                    callback.onResponse(response);
                } else {
                    callback.onError(error);
                }
            }
        }).start();
    }
}
