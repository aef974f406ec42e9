/*
 * Builds Volley image requests for ImageLoader as LocalEnabledImageRequest instances decoded as
 * RGB_565, and routes each result back to ImageLoader under its cache key.
 */
package com.android.volley;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import com.android.volley.toolbox.ImageLoader;

public class LocalEnabledImageLoader extends ImageLoader {
    public LocalEnabledImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * The final cacheKey is captured by both listeners, so ImageLoader's onGetImageSuccess and
     * onGetImageError can match a finished or failed load to the waiting callers registered under
     * that key.
     */
    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ScaleType scaleType, final String cacheKey) {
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
                onGetImageError(cacheKey, error);
            }
        });
    }
}
