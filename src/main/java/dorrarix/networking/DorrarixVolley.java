package dorrarix.networking;

import android.content.Context;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * Builds started Volley request queues with a disk cache of a given size in a given folder.
 */
public class DorrarixVolley {
    private static final int NETWORK_THREAD_POOL_SIZE = 4;

    /**
     * Responses are delivered on the main thread.
     */
    public RequestQueue newRequestQueue(Context context, HttpStack stack, String cacheDirName, int maxDiskCacheBytes) {
        return newRequestQueue(context, stack, cacheDirName, maxDiskCacheBytes, true);
    }

    /**
     * The cache folder is cacheDirName inside the app's cache folder. With deliverOnMainThread
     * false, responses are delivered on a background thread of the queue's own.
     */
    public RequestQueue newRequestQueue(Context context, HttpStack stack, String cacheDirName, int maxDiskCacheBytes,
            boolean deliverOnMainThread) {
        DiskBasedCache cache = new DiskBasedCache(new File(context.getCacheDir(), cacheDirName), maxDiskCacheBytes);
        Network network = new BasicNetwork(stack);
        RequestQueue queue;
        if (deliverOnMainThread) {
            queue = new RequestQueue(cache, network);
        } else {
            queue = new RequestQueue(cache, network, NETWORK_THREAD_POOL_SIZE,
                    new ExecutorDelivery(Executors.newSingleThreadExecutor()));
        }
        queue.start();
        return queue;
    }
}
