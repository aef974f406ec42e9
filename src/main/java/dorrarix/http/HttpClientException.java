package dorrarix.http;

/**
 * Thrown when the server answers with a status other than 200.
 */
public class HttpClientException extends Exception {

	public HttpClientException(int statusCode, String reasonPhrase) {
		super("HTTP " + statusCode + " " + reasonPhrase);
	}
}
