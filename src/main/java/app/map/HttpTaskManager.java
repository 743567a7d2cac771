/*
 * Builds a request URL from pre-encoded pairs and runs the request on a new thread for each call.
 * The outcome goes back to a BaseTask by posting to the caller's Handler, so the callbacks run on
 * that Handler's looper and never on the worker thread. getInstance hands out one shared object,
 * which holds no per-request state, so concurrent execute calls do not share anything but the
 * instance.
 */
package app.map;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Makes HTTP requests off the calling thread and reports each one to its task through the given
 * handler.
 */
public class HttpTaskManager {

	/**
	 * Created on first use; synchronized getInstance keeps two threads from each creating one.
	 */
	private static HttpTaskManager instance = null;

	public static synchronized HttpTaskManager getInstance() {
		if (instance == null)
			instance = new HttpTaskManager();
		return instance;
	}

	/**
	 * params yields Map.Entry name to value, already URL-ready, and is appended to url as its query.
	 * The "method" entry of headers is the HTTP method. No caller sends a body, so none is written.
	 */
	public void execute(final String url, Iterator params, String body,
			final Hashtable headers, final Handler handler, final BaseTask task) {
		StringBuffer query = new StringBuffer(url);
		char separator = '?';
		while (params.hasNext()) {
			Map.Entry pair = (Map.Entry) params.next();
			query.append(separator).append(pair.getKey()).append('=').append(pair.getValue());
			separator = '&';
		}
		final String requestUrl = query.toString();

		// Only the posted Runnables touch task, so the network work stays on this thread and the
		// callbacks run wherever handler's looper runs.
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(requestUrl).openConnection();
					Object method = headers.get("method");
					// Without a method entry the connection keeps HttpURLConnection's default,
					// GET; upper-casing lets "get" or "post" work.
					if (method != null)
						connection.setRequestMethod(method.toString().toUpperCase());
					// getResponseCode sends the request and may throw; a throw lands in the
					// IOException branch as code -1.
					final int responseCode = connection.getResponseCode();
					// Only 200 counts as success, so any other status, e.g. 404, becomes
					// onError(404, the server's reason phrase) and the body is not read.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						final String response = read(connection.getInputStream());
						handler.post(new Runnable() {
							public void run() {
								task.onSuccess(response, null);
							}
						});
					} else {
						reportError(responseCode, connection.getResponseMessage());
					}
				} catch (IOException e) {
					// Connection and read failures report -1 with the exception's message, which
					// Java allows to be null.
					reportError(-1, e.getMessage());
				} finally {
					// Runs on every path; the body is already in memory by then, so no callback
					// needs the connection.
					if (connection != null)
						connection.disconnect();
				}
			}

			// Posting keeps onError on the handler's thread, just as onSuccess is.
			private void reportError(final int code, final String message) {
				handler.post(new Runnable() {
					public void run() {
						task.onError(code, message, null);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads the whole stream into memory in 4096-byte chunks and decodes it as UTF-8, whatever
	 * charset the response declares.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
