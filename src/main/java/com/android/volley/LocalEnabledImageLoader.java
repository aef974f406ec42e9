package com.android.volley;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Builds its requests with LocalEnabledImageRequest instead of the default image request type.
 */
public class LocalEnabledImageLoader extends ImageLoader {
    public LocalEnabledImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    @Override
    public Request<?> getImageRequest(String requestUrl, final String cacheKey, int maxWidth, int maxHeight, final NetworkImageView.OnImageLoadListener imageLoadListener) {
        return new LocalEnabledImageRequest(requestUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        onGetImageSuccess(cacheKey, response);
                    }
                }, maxWidth, maxHeight,
                Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Waiters on this cache key are told first. The optional listener hears only
                // errors, never successes.
                onGetImageError(cacheKey, error);
                if (imageLoadListener != null) {
                    imageLoadListener.onError(error);
                }
            }
        });
    }
}
