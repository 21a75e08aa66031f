/*
 * Extends the shared HTTP wrapper for REFS. Every client sends a Referer header set to its base
 * URL. get queues a string request through the wrapper, while post builds its own Volley form POST
 * that carries the client's headers and uses its own retry policy, then adds it to the wrapper's
 * request queue.
 */
package com.welvatia.mobility.networking.refs;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;
import com.welvatia.mobility.networking.HttpClientWrapper;

import java.util.Map;

public class RefsHttpClient extends HttpClientWrapper {
	public RefsHttpClient(Uri baseUrl) {
		super(baseUrl);

		// Added at construction, so every request from this client carries the base URL as its
		// Referer.
		addHeader("Referer", baseUrl.toString());
	}

	public void get( String path,  Map<String, String> params, Listener<String> responseHandler, ErrorListener errorHandler ) {
		queueStringRequest(Method.GET, path, params, responseHandler, errorHandler);
	}
	
	public void post( final String path, Map<String, String> params, Listener<String> responseHandler, ErrorListener errorHandler ) {
		// Volley grows the timeout by timeout times multiplier on each retry, so the first attempt
		// waits 15 s and the single retry waits 30 s.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(15000, 1, 1.0f); // method parameters are initial timeout,
																			// max retries, and backoff multiplier

		StringRequest request = new StringRequest(Method.POST, resolveAbsoluteUrl(path), responseHandler, errorHandler) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// These are the wrapper's headers, including the Referer set in the constructor.
				return getClientHeaders();
			}

			@Override
			protected Map<String, String> getParams() {
				// Because getParams is overridden, Volley sends these entries as a URL-encoded
				// form body.
				return params;
			}

		};

		request.setRetryPolicy(policy);
		
		getRequestQueue().add(request);
	}
}
