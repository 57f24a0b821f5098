package com.oblatro;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Base of every network command. All of them share the one HTTP client of the app, so the session
 * cookie that the login stores is sent with every later request.
 */
public abstract class AsyncUserCommand extends AsyncTask<Object, Void, Object> {
	private static DefaultHttpClient httpClient = null;

	/**
	 * Made on first use. Several commands run at once, so its connections come from a pool.
	 */
	public static synchronized DefaultHttpClient getHttpClient(Context context) {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		return httpClient;
	}
}
