/*
 * Sends JSON requests over a shared Apache HttpClient and parses each reply into a JSONObject.
 * get, post and put build the request and add gzip, JSON content-type and optional Basic auth
 * headers. doRequest then submits the work to ThreadingServices, and the task runs doRequest0
 * while holding a lock on the HttpClient and reports the result or exception to the callback.
 * Subclasses may override doRequest to prepare the request before passing it on.
 */
package dorrarix.http;

import android.util.Log;

import dorrarix.async.AsyncCallback;
import dorrarix.async.ThreadingServices;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class JsonHttpClient {

	private static final String LOG_TAG = JsonHttpClient.class.getSimpleName();

	
	/**
	 * Null until setCredentials is called, and while null, requests carry no Authorization header.
	 */
	private UsernamePasswordCredentials credentials;

	final HttpClient httpClient;

	public JsonHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public void setCredentials(String username, String password) {
		credentials = new UsernamePasswordCredentials(username, password);
	}

	protected void doRequest(final HttpRequestBase request,
			final AsyncCallback<JSONObject> listener) {

		ThreadingServices s = ThreadingServices.get();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = null;
					// Locking on the HttpClient keeps doRequest0 calls that share it from running
					// at the same time.
					synchronized (httpClient) {
						json = doRequest0(request);
					}
					// Callbacks run on the worker thread, and any exception from doRequest0,
					// including HttpClientException or JSONException, becomes onFailure.
					if (listener != null) {
						listener.onSuccess(json);
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.onFailure(e);
					}
				}
			}
		};
		s.submit(r);

	}

	private JSONObject doRequest0(HttpRequestBase request) throws Exception {
		if(Log.isLoggable(LOG_TAG, Log.INFO)) {
			Log.i(LOG_TAG, "JSON request: " + request.getMethod()
					+ " " + request.getURI().toString());
		}
		
		HttpResponse response = null;
		InputStream is = null;
		
		try {
			JSONObject json = null;
			response = httpClient.execute(request);
			// Only status 200 counts as success; a 201 or 204 throws HttpClientException with the
			// code and reason phrase.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new HttpClientException(response.getStatusLine()
						.getStatusCode(), response.getStatusLine()
						.getReasonPhrase());
			}
			Header contentEncoding = response
					.getFirstHeader(HTTP.CONTENT_ENCODING);
			is = response.getEntity().getContent();
			// The body is unzipped only when the server declares gzip, which the Accept-Encoding
			// header invites.
			if (contentEncoding != null
					&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
			String responseStr = convertToString(is);

			// The body must be a JSON object: an empty body or a top-level array such as "[]"
			// makes the constructor throw.
			json = new JSONObject(responseStr);
			return json;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error during HTTP call", e);
			throw e;
		} finally {
			// Runs on success and on failure. The stream is closed first, then the entity is
			// consumed so the connection can be reused, and neither step throws.
			close(is);
			close(response);
		}
	}

	static void close(HttpResponse response) {
		if (response != null) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Exception e) {
					Log.w(LOG_TAG, "Error while consuming HTTP response", e);
				}
			}
		}
	}

	static void close(Closeable is) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				Log.w(LOG_TAG, "Error during close", e);
			}
		}
	}

	public void get(String url, AsyncCallback<JSONObject> listener) {
		HttpGet get = new HttpGet(url);
		setRequestHeaders(get);
		doRequest(get, listener);
	}

	public void post(String url, String body, AsyncCallback<JSONObject> listener) {
		HttpPost post = new HttpPost(url);
		setRequestHeaders(post, body);
		doRequest(post, listener);
	}

	public void put(String url, String body, AsyncCallback<JSONObject> listener) {
		HttpPut put = new HttpPut(url);
		setRequestHeaders(put, body);
		doRequest(put, listener);
	}
	
	private void setRequestHeaders(HttpEntityEnclosingRequestBase req, String body) {
		setRequestHeaders(req);
		// A null body sends no entity. The body is encoded as UTF-8.
		if (body != null) {
			try {
				req.setEntity(new StringEntity(body, HTTP.UTF_8));
			} catch (Exception e) {
				throw new IllegalArgumentException(
						"Error formatting POST body", e);
			}
		}
	}

	private void setRequestHeaders(HttpRequestBase req) {
		// These headers are added to every request, including GET, which sends no body.
		req.addHeader("Accept-Encoding", "gzip");
		req.addHeader("Content-Type", "application/json");
		setCredentialsRequestHeaders(req);
	}
	
	protected void setCredentialsRequestHeaders(HttpRequestBase req) {
		if (credentials != null) {
			// With proxy false this builds an Authorization header; username and password are
			// encoded as UTF-8. It replaces one the request already has.
			req.setHeader(BasicScheme.authenticate(credentials, "UTF-8", false));

		}
	}

	static String convertToString(InputStream inputStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The reader uses the platform default charset, not any charset named by the response.
		InputStreamReader isr = new InputStreamReader(inputStream);
		char[] buffer = new char[1024];
		while (true) {
			// Reads up to 1024 chars per pass until the end of the stream returns -1.
			int n = isr.read(buffer);
			if (n == -1) {
				break;
			}
			sb.append(buffer, 0, n);
		}
		return sb.toString();
	}
}
