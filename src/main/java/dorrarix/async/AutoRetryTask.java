package dorrarix.async;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class AutoRetryTask implements Runnable {

	static final String LOG_TAG = "AutoRetryTask";

	final Runnable inner;

	long delay = 1;
	long maxDelay = 60 * 60; // 1 hour

	/**
	 * Structurally wrap a {@link Runnable} remote procedure call with retry
	 * semantics.
	 * 
	 * @param inner
	 *            RPC requiring extra tolerance for RPC failures
	 */
	public AutoRetryTask(Runnable inner) {
		this.inner = inner;
	}

	private void doRetry() {
		final ThreadingServices threadingServices = ThreadingServices.get();
		
		delay = Math.min(maxDelay, (delay *= 2));
		threadingServices.schedule(this,
				delay, TimeUnit.SECONDS);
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
	private boolean shouldRetry(Exception e) {
		return true;
	}

	/**
	 * Runs the task and retry, when the retry predicate returns true for
	 * runtime exceptions, incrementally extending the retry delay to a maximum
	 * of one hour between retries.
	 */
	@Override
	public void run() {
		try {
			inner.run();
		} catch (Exception e) {
			if (shouldRetry(e)) {
				Log.w(LOG_TAG, "Retrying operation after exception", e);
				doRetry();
			} else {
				Log.w(LOG_TAG,
						"Ignoring non-retryable exception in AutoRetryTask",
						e);
			}
		}
	}
}
