package dorrarix;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * An application that holds the Volley request queue and image loader.
 */
public interface VolleyApp
{
    RequestQueue getRequestQueue();

    ImageLoader getImageLoader();
}
