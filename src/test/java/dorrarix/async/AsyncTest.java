/*
 * Exercises ThreadingServices' shared executor: an immediate submit read back through its Future,
 * a delayed schedule, and the two retry wrappers, AutoRetryTask for a Runnable and
 * AutoRetryAsyncTask.wrap for work that reports through a callback. Work runs on the library's
 * threads and signals the test through latches and thread-safe lists. Every wait has a timeout, so
 * a failure shows as a false await instead of a hang.
 */
package dorrarix.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Work a caller hands to the library's threads, and tasks that fail before they succeed. */
@RunWith(RobolectricTestRunner.class)
public class AsyncTest {

    @Test
    public void runsWorkNowAndLater() throws Exception {
        // The Future is read with a 5 second limit, so work that never runs fails the test instead
        // of blocking it.
        assertEquals("done", ThreadingServices.get().submit(new Callable<String>() {
            @Override
            public String call() {
                return "done";
            }
        }).get(5, TimeUnit.SECONDS));

        final CountDownLatch ran = new CountDownLatch(1);
        // Taken before scheduling, so the measured gap covers at least the 300 ms delay.
        long start = System.currentTimeMillis();
        ThreadingServices.get().schedule(new Runnable() {
            @Override
            public void run() {
                ran.countDown();
            }
        }, 300, TimeUnit.MILLISECONDS);

        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void aFailingTaskIsRetriedAfterAGrowingDelayUntilItRuns() throws Exception {
        // Written on the pool thread and read by the test, hence a copy-on-write list.
        final List<Long> attempts = new CopyOnWriteArrayList<>();
        final CountDownLatch succeeded = new CountDownLatch(1);

        ThreadingServices.get().submit(new AutoRetryTask(new Runnable() {
            @Override
            public void run() {
                attempts.add(System.currentTimeMillis());
                // The first two runs throw, and the third run succeeds and releases the latch.
                if (attempts.size() < 3) {
                    throw new IllegalStateException("server busy");
                }
                succeeded.countDown();
            }
        }));

        assertTrue(succeeded.await(15, TimeUnit.SECONDS));
        // The first retry is expected 2 to 4 seconds after the first run, and the second 4 to 6
        // seconds after that, so the delay grows; the 15 second latch covers both waits and the
        // runs.
        long firstWait = attempts.get(1) - attempts.get(0);
        long secondWait = attempts.get(2) - attempts.get(1);
        assertTrue(firstWait + " ms", firstWait >= 2000 && firstWait < 4000);
        assertTrue(secondWait + " ms", secondWait >= 4000 && secondWait < 6000);
    }

    @Test
    public void aFailingCallIsRetriedAndItsSuccessReported() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        final List<String> results = new CopyOnWriteArrayList<>();
        final CountDownLatch reported = new CountDownLatch(1);

        ThreadingServices.get().submit(AutoRetryAsyncTask.wrap(new AsyncCallable<String>() {
            @Override
            public void run(AsyncCallback<String> callback) throws IOException {
                // The first call throws, the second reports failure through the callback, and the
                // third succeeds, so both kinds of failure must lead to a retry.
                int call = calls.incrementAndGet();
                if (call == 1) {
                    throw new IOException("no network");
                } else if (call == 2) {
                    callback.onFailure(new IOException("timed out"));
                } else {
                    callback.onSuccess("synced");
                }
            }
        }), new AsyncCallback<String>() {
            @Override
            public void onSuccess(String result) {
                results.add(result);
                reported.countDown();
            }

            @Override
            public void onFailure(Throwable caught) {
                results.add("failure: " + caught.getMessage());
                reported.countDown();
            }
        });

        assertTrue(reported.await(15, TimeUnit.SECONDS));
        // Exactly three calls and one reported result, the success, with no earlier failure passed
        // on.
        assertEquals(3, calls.get());
        assertEquals("synced", results.get(0));
    }
}
