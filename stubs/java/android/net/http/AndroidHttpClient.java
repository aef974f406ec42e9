/*
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from the framework (and from the
 * SDK the app builds against): an Apache HttpClient over the served httpclient 4.5 that sends the
 * given user agent. Volley's HttpClientStack runs requests on it from several dispatcher threads,
 * so its connections come from a pool that lets each of them reach the same host at once.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient(PoolingClientConnectionManager connectionManager, String userAgent) {
        super(connectionManager);
        connectionManager.setDefaultMaxPerRoute(connectionManager.getMaxTotal());
        HttpProtocolParams.setUserAgent(getParams(), userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(new PoolingClientConnectionManager(), userAgent);
    }
}
