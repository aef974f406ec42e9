/*
 * Provides a process-wide pair of executors: a cached thread pool that runs submitted work, and a
 * one-thread scheduler used only to wait out delays. When a delay ends, the delayed task is passed
 * from the scheduler to the pool, so a slow task never holds up other timers. Callers normally
 * reach the shared instance through get().
 */
package dorrarix.async;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadingServices {
	static final String LOG_TAG = "ThreadingServices";
	
	// Utility Singleton
	private static final ThreadingServices INSTANCE = new ThreadingServices();

	public static ThreadingServices get() {
		return INSTANCE;
	}
	
	//
	// Class implementation
	//
	
	final ScheduledExecutorService scheduledExecutorService;
	final ExecutorService executorService;

	public ThreadingServices() {
		// One thread suffices because its jobs only submit to the pool and return at once.
		this.scheduledExecutorService = new ScheduledThreadPoolExecutor(1);
		this.executorService = Executors.newCachedThreadPool();
	}

	public <T> Future<T> submit(Callable<T> task) {
		return executorService.submit(task);
	}
	
	public Future<?> submit(Runnable task) {
		return executorService.submit(task);
	}

	public <V> void schedule(final Callable<V> callable, long delay,
			TimeUnit unit) {
		scheduledExecutorService.schedule(new Runnable() {

			@Override
			public void run() {
				try {
					// Anything the callable itself throws is kept in the discarded Future, so only
					// failures to submit reach this log.
					executorService.submit(callable);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error submiting task", e);
				}
			}
		} , delay, unit);
	}
	
	public void schedule(final Runnable runnable, long delay,
			TimeUnit unit) {
		scheduledExecutorService.schedule(new Runnable() {

			@Override
			public void run() {
				try {
					executorService.submit(runnable);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error submiting task", e);
				}
			}
		} , delay, unit);
	}

	public <T> void submit(final AutoRetryAsyncTask<T> task, final AsyncCallback<T> listener) {
		submit(new Runnable() {
			
			@Override
			public void run() {
				// Exceptions thrown synchronously by run are passed to the listener instead of
				// being lost in the pool's Future.
				try {
					task.run(listener);
				} catch (Exception e) {
					listener.onFailure(e);
				}
			}
		});
	}

}
