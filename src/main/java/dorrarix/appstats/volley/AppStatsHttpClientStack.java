package dorrarix.appstats.volley;

import com.android.volley.toolbox.HttpClientStack;

import org.apache.http.client.HttpClient;

/**
 * The HTTP stack of the app's request queues, over the client AppStatsAppImpl builds.
 */
public class AppStatsHttpClientStack extends HttpClientStack {

    public AppStatsHttpClientStack(HttpClient client) {
        super(client);
    }
}
