package dorrarix.async;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class AutoRetryAsyncTask<V> implements AsyncCallable<V> {

	static final String LOG_TAG = "AutoRetryAsyncTask";

	final AsyncCallable<V> inner;

	long delay = 1;
	long maxDelay = 60 * 60; // 1 hour

	/**
	 * Structurally wrap an {@link AsyncCallable} remote procedure call with retry
	 * semantics.
	 * 
	 * @param inner
	 *            RPC requiring extra tolerance for RPC failures
	 */
	public AutoRetryAsyncTask(AsyncCallable<V> inner) {
		this.inner = inner;
	}
	
	public static <V> AutoRetryAsyncTask<V> wrap(AsyncCallable<V> inner) {
		return new AutoRetryAsyncTask<V>(inner);
	}

	private void doRetry(final AsyncCallback<V> listener) {
		final ThreadingServices threadingServices = ThreadingServices.get();
		
		delay = Math.min(maxDelay, (delay *= 2));
		
		Log.d(LOG_TAG, "Scheduling retry in " + delay + "s");
		
		threadingServices.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					AutoRetryAsyncTask.this.run(listener);
				} catch (Exception e) {
					listener.onFailure(e);
				}
			}
		} , delay, TimeUnit.SECONDS);
	}

	/**
	 * Implements logic for determining whether an exception is conditionally
	 * recoverable and should trigger a retry.
	 * 
	 * The default implementation always returns <code>true</code>.
	 * 
	 * @param e
	 *            Exception to evaluate
	 * @return True if and only if the caller should retry the operation which
	 *         threw the supplied exception
	 */
	private boolean shouldRetry(Throwable e) {
		return true;
	}

	/**
	 * Runs the task and retry, when the retry predicate returns true for
	 * runtime exceptions, incrementally extending the retry delay to a maximum
	 * of one hour between retries.
	 */
	@Override
	public void run(final AsyncCallback<V> listener) {
		try {
			inner.run(new AsyncCallback<V>() {
				
				@Override
				public void onSuccess(V result) {
					listener.onSuccess(result);
				}
				
				@Override
				public void onFailure(Throwable caught) {
					maybeRetryOnException(listener, caught);
				}
			});
		} catch (Exception e) {
			maybeRetryOnException(listener, e);
		}
	}

	private void maybeRetryOnException(AsyncCallback<V> listener, Throwable caught) {
		if (shouldRetry(caught)) {
			Log.w(LOG_TAG, "Retrying operation after exception", caught);
			doRetry(listener);
		} else {
			Log.w(LOG_TAG,
					"Ignoring non-retryable exception in AutoRetryTask",
					caught);
			listener.onFailure(caught);
		}
	}
}
