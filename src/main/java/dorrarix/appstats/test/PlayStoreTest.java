/*
 * Fetches Play Store pages over HTTP and logs what HtmlHelper parses from them, with each check
 * running on its own background thread. getResponseString does the blocking GET for testCreateApp
 * and testGetRating. Those two hand the page body to an HtmlHelper and log the resulting App or
 * Rating as JSON. logRanking instead gets each HtmlHelper from HttpFetcher.fetch and walks a
 * ranking list page by page. Only getResponseString returns a value; the other methods report to
 * the log.
 */
package dorrarix.appstats.test;

import android.util.Log;

import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.helper.HtmlEscaper;
import dorrarix.appstats.helper.HtmlHelper;
import dorrarix.appstats.helper.network.HttpFetcher;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.FeaturedApp;
import dorrarix.appstats.model.Rating;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PlayStoreTest {

    public static final String TAG = "PlayStoreTest";

    public PlayStoreTest() {    }

    /**
     * Performs a blocking GET and returns the whole body as a string, or null if any step throws.
     * The status code is only logged, so an error page's body is returned like any other. Android
     * forbids network calls on the main thread, which is why the callers run this on their own
     * threads.
     */
    public static String getResponseString(String url) {
        String responseString = null;
        HttpClient httpClient = null;
        InputStream is = null;
        try {
            Log.d(TAG, "Url : " + url);
            httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);

            Log.d(TAG, "Response Status : " + httpResponse.getStatusLine().getStatusCode());

            is = httpResponse.getEntity().getContent();
            responseString = Util.convertToString(is);
            Log.d(TAG, "Response String : " + responseString);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Cleanup runs on success and on failure alike: the stream is closed first, then the
            // connection manager is shut down. A failed close is printed and does not prevent the
            // shutdown.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return responseString;
    }

    /**
     * Starts a thread that downloads the details page for the app's package name, builds a new App
     * from it and logs that App as JSON. Any exception is printed and ends the thread; the caller
     * gets nothing back.
     */
    public static void testCreateApp(final App app) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "testCreateApp called.");

                    String url = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
                    Log.d(TAG, "Url : " + url);

                    String responseString = getResponseString(url);
                    Log.d(TAG, "Response String : " + responseString);

                    String localCurrency = Constants.getLocalCurrencySymbol();

                    // The status passed is a fixed 200, not the real one, and the escaper returns
                    // its input unchanged, so the parser works on the raw page text.
                    HtmlHelper htmlHelper = new HtmlHelper(url,200, responseString,
                                                           localCurrency, new HtmlEscaper() {
                                                                @Override
                                                                public String convertHtmlToString(String htmlText) {
                                                                    return htmlText;
                                                                }
                    });

                    App newApp = htmlHelper.createApplication(app.getPackageName());

                    Log.d(TAG, "New App : " + newApp.toJson().toString());

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Uses the same fetch and parser setup as testCreateApp, but asks HtmlHelper for the app's
     * Rating and logs that instead.
     */
    public static void testGetRating(final App app) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "testCreateApp called.");

                    String url = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
                    Log.d(TAG, "Url : " + url);

                    String responseString = getResponseString(url);
                    Log.d(TAG, "Response String : " + responseString);

                    String localCurrency = Constants.getLocalCurrencySymbol();

                    HtmlHelper htmlHelper = new HtmlHelper(url,200, responseString,
                            localCurrency, new HtmlEscaper() {
                        @Override
                        public String convertHtmlToString(String htmlText) {
                            return htmlText;
                        }
                    });

                    Rating rating = htmlHelper.getRating(app);

                    Log.d(TAG, "rating : " + rating.toJson().toString());

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }


    /**
     * For logging application list with ranks to LogCat.
     *
     * @param urlFormat Format string taking the start offset and the page size.
     */
    public static void logRanking(final String urlFormat) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Fetches pages 0 through 20, which is 21 requests of 24 apps each. The offset is
                // the page number, passed to getCatgoryAppList; urlFormat gets the page's start,
                // offset * count.
                int offset = 0;
                int count = Constants.APPS_PER_PAGE;

                while (offset <= 20) {
                    try {
                        // With a page size of 24, offset 2 gives the format arguments 48 and 24.
                        final String url = String.format(urlFormat, offset * count, count);
                        L.d(TAG, "logRanking Url : " + url);

                        HtmlHelper htmlHelper = HttpFetcher.fetch(url);
                        List<FeaturedApp> featuredAppList = htmlHelper.getCatgoryAppList(offset);

                        for (FeaturedApp featuredApp : featuredAppList) {
                            L.d(TAG, "Rank : " + featuredApp.getOrdinal() +
                                            ", App Name : " + featuredApp.getAppName() +
                                            ", pkg name: " + featuredApp.getPackageName());
                        }

                        // Pauses for half a second between pages. Because the pause is inside the
                        // try, a failed page skips it and moves straight on to the next offset.
                        sleep(500);
                    } catch(Exception e) {
                        L.e(TAG, "Exception Occurred - logRanking");
                        e.printStackTrace();
                    }
                    // The increment sits outside the try so that a failing page cannot keep the
                    // loop on the same offset.
                    offset++;
                }
            }
        };

        thread.start();
    }
}
