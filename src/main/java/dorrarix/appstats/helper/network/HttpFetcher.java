/*
 * Downloads a URL with a fresh Apache HttpClient for each call and wraps the URL, status code,
 * body and local currency symbol in an HtmlHelper; fetch does this in one call.
 */
package dorrarix.appstats.helper.network;

import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.helper.HtmlHelper;
import dorrarix.appstats.helper.parser.AndroidHtmlEscaper;
import dorrarix.util.L;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class HttpFetcher 
{
	private static final String mTag = "HttpFetcher";
	
	private HtmlHelper html;

	public HttpFetcher(String url) throws Exception {
		html = fetchUrl(url);
	}
	
	/**
	 * Request and read errors are caught here, so a failure still yields an HtmlHelper with status
	 * 0 and null html. A non-200 reply keeps its status, but html stays null.
	 */
	HtmlHelper fetchUrl(String url) throws Exception {
		String currencySymbol = Constants.getLocalCurrencySymbol();
		String html = null;
		int statusCode = 0;
		HttpClient httpclient = null;
		try {
			httpclient = HttpWrapper.wrapClient();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			statusCode = response.getStatusLine().getStatusCode();
			L.i("getResponseString - Response Code : " + statusCode);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				html = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each call creates its own client, so its connection manager is shut down every time.
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}
		
		HtmlHelper helper = new HtmlHelper(url, statusCode, html,
				currencySymbol, AndroidHtmlEscaper.INSTANCE);
		return helper;
	}

	public HtmlHelper getHtml() {

		return html;
	}

	public static HtmlHelper fetch(String url) throws Exception {
		HttpFetcher fetcher = new HttpFetcher(url);
		return fetcher.getHtml();
	}

}
