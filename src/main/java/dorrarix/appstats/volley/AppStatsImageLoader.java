package dorrarix.appstats.volley;

import com.android.volley.LocalEnabledImageLoader;
import com.android.volley.RequestQueue;

/**
 * The app's image loader: loads remote and local image URLs through LocalEnabledImageLoader.
 */
public class AppStatsImageLoader extends LocalEnabledImageLoader {

    public AppStatsImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
