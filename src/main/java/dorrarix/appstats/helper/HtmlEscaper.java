package dorrarix.appstats.helper;

/**
 * Turns HTML text from a store page into plain text.
 */
public interface HtmlEscaper {

	String convertHtmlToString(String html);
}
