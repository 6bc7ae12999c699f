/*
 * Performs one HTTPS GET, optionally with query parameters and headers, and reports through the
 * ResponseListener on the calling thread. The labeled block lets a rejected protocol or a non-200
 * status leave early. In those cases the partly filled HttpResponse is still delivered to
 * onResponse. Only thrown exceptions set response to null, so they reach onError instead.
 */
package com.privirix.qcsdk.core;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

// Executes a GET request and passes the result to the response listener
public final class HttpsGetTask implements Runnable {
	public final Map params;
	public final String url;
	public final HttpClient.ResponseListener callback;
	public final Map headers;

	public HttpsGetTask(Map params, String url, Map headers, HttpClient.ResponseListener callback) {
		this.params = params;
		this.url = url;
		this.headers = headers;
		this.callback = callback;
	}

	@Override
	public void run() {
		String query = null;

		if (null != this.params) {
			query = HttpClient.buildQuery(this.params, true);
		}

		// Make HTTP call
		InputStream in = null;
		BufferedReader reader = null;

		// Build the response object
		HttpClient.HttpResponse response = new HttpClient.HttpResponse();

		HttpsURLConnection conn = null;
		try {
			// break request jumps past the rest of this block but not past the final onResponse
			// call.
			request: {
				URL url_object;

				// Append query if there are any
				if (null == query) {
					url_object = new URL(url);
				} else {
					url_object = new URL(url + '?' + query);
				}

				// Make sure we are using SSL
				String protocol = url_object.getProtocol();
				if (!protocol.toLowerCase().equals("https")) {
					Log.e("QcHttp", url + " not https, ignore");
					break request;
				}

				// Initialize connection
				conn = (HttpsURLConnection) url_object.openConnection();
				// Connect and read each give up after 5 seconds and raise a
				// SocketTimeoutException, which is handled below.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);

				conn.setRequestMethod("GET");

				// Set HTTP headers
				if (null != headers) {
					//noinspection unchecked
					Set<String> keys = headers.keySet();
					for (String key : keys) {
						// Header values are cast to String; any other value type throws
						// ClassCastException, which the general catch turns into onError.
						conn.setRequestProperty(key, (String)headers.get(key));
					}
				}

				response.code = conn.getResponseCode();
				// Example: a 404 stores code 404 and the server's message, leaves body unset and
				// still reaches onResponse.
				if (HttpURLConnection.HTTP_OK != response.code) {
					response.message = conn.getResponseMessage();
					Log.e("QcHttp", response.message);
					break request;
				}

				in = conn.getInputStream();
				StringBuilder builder = new StringBuilder();

				if (Build.VERSION_CODES.KITKAT <= android.os.Build.VERSION.SDK_INT) {
					//noinspection CharsetObjectCanBeUsed
					reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				} else {
					reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				}

				String line;
				// readLine drops line terminators, so a two-line body with lines a and b is stored
				// as ab.
				while (null != (line = reader.readLine())) {
					builder.append(line);
				}

				response.body = builder.toString();
			}
		} catch (SocketTimeoutException e) {
			callback.onError(e.getLocalizedMessage());
			UiHelper.runOnMainThread(new TimeoutLogTask(e));
			Log.e("HttpUtil", url + " timeout");
			response = null;
		} catch (Exception e) {
			e.printStackTrace();
			callback.onError(e.toString());
			response = null;
		} finally {
			try {
				if (null != in) { in.close(); }
				if (null != reader) { reader.close(); }
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (null != conn) {
				conn.disconnect();
			}
		}

		// Failed requests are not passed on as responses
		if (null != response) {
			callback.onResponse(response);
		}
	}

}
