/*
 * Sends a JSON body by HTTP POST on a new thread for each call, with optional Basic credentials,
 * and reports the parsed JSON reply or a failure code to a listener from that thread. mCanceled is
 * not read here; the authenticated subclass uses it.
 */
package dorrarix.appstats.helper.network;

import dorrarix.util.L;
import dorrarix.util.Util;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class JsonRequest
{
	protected String mUrl;
	protected boolean mCanceled;

	public JsonRequest(String url) {
		mUrl = url;
	}

	public void post() {
	}

	public void post(final String user, final String password, final JSONObject body, final JsonRequestListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				L.i("json request url: "+mUrl);
				HttpPost post = new HttpPost(mUrl);
				post.addHeader("Accept-Encoding", "gzip");
				post.addHeader("Content-Type", "application/json");
				// Credentials are added only when both user and password are non-null; BasicScheme
				// encodes them as UTF-8 into a non-proxy Authorization header.
				if (user!=null && password!=null) {
					post.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(user, password), "UTF-8", false));
				}
				// If the body cannot be encoded, the exception is only printed and the POST goes
				// out without a body.
				if (body!=null) {
					try {
						post.setEntity(new StringEntity(body.toString(), "UTF-8"));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				HttpResponse response;
				try {
					response = httpclient.execute(post);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
						// The reply is unzipped only when Content-Encoding is gzip, compared
						// without case; anything else is read as plain text.
						if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
							InputStream is = response.getEntity().getContent();
							GZIPInputStream gis = new GZIPInputStream(is);
							String responseStr = Util.convertToString(gis);
							// This is the response from the server (as a JSON object)
							if (listener!=null) {
								listener.onSuccess(new JSONObject(responseStr));
							}
						} else {
							String responseStr = Util.convertToString(response.getEntity().getContent());
							if (listener!=null) {
								listener.onSuccess(new JSONObject(responseStr));
							}
						}
					} else {
						// Non-200 replies report the HTTP status and reason phrase, for example
						// 404 with "Not Found".
						if (listener!=null) {
							listener.onFailure(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
						}
					}
				} catch (Exception e) {
					if (listener!=null) {
						listener.onFailure(0, e.getMessage());
					}
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	public interface JsonRequestListener {
		void onSuccess(JSONObject response);
		void onFailure(int code, String failure);
	}
}
