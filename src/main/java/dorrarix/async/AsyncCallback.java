package dorrarix.async;

/**
 * Receives the result of an asynchronous call: exactly one of the two methods is called.
 */
public interface AsyncCallback<T> {

	void onSuccess(T result);

	void onFailure(Throwable caught);
}
