/*
 * Lazily creates one shared executor backed by a single worker thread, so runnables passed to
 * submitRequest run one at a time, in submission order, off the caller's thread.
 */
package dorrarix.appstats.helper.network;

import dorrarix.appstats.helper.runnable.AppStatsRunnable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class APIRequestExecutor
{
	private static APIRequestExecutor mAPIRequestExecutor = null;

	private ScheduledExecutorService mSchExeService = null;

	/**
	 * Being synchronized stops two threads that call this first from each creating an executor.
	 */
	public synchronized static APIRequestExecutor getInstance()
	{
		if (mAPIRequestExecutor == null) {
			mAPIRequestExecutor = new APIRequestExecutor();
		}

		return mAPIRequestExecutor;
	}

	private APIRequestExecutor()
	{
		mSchExeService = Executors.newSingleThreadScheduledExecutor();
	}

	public void submitRequest(AppStatsRunnable appStatsRunnable)
	{
		mSchExeService.execute(appStatsRunnable);
	}
}
