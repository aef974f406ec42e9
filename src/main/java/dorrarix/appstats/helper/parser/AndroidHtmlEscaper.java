package dorrarix.appstats.helper.parser;

import android.text.Html;

import dorrarix.appstats.helper.HtmlEscaper;

/**
 * An implementation of the <code>HtmlEscaper</code> interface for Android.
 *
 */
public class AndroidHtmlEscaper implements HtmlEscaper {
		
	/**
	 * Shared instance; the class keeps no state, so one object serves every caller.
	 */
	public static final HtmlEscaper INSTANCE = new AndroidHtmlEscaper();
	
	@Override
	public String convertHtmlToString(String html) {
		return Html.fromHtml(html).toString();		
	}

}
