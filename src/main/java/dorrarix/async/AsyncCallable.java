package dorrarix.async;

import java.io.IOException;

/**
 * An asynchronous call that reports its result to the given callback.
 */
public interface AsyncCallable<V> {

	void run(AsyncCallback<V> callback) throws IOException;
}
