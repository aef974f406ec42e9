package dorrarix.auth;

/**
 * Thrown when the device has no Google account.
 */
public class NoGoogleAccountException extends Exception {
}
