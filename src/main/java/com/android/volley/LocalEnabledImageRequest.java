package com.android.volley;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.toolbox.ImageRequest;

import dorrarix.DorrarixAppImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Image request that also reads file: and content: URIs. No HTTP stack can fetch those, so
 * their network attempt fails; the failure is then answered with the image read through the
 * app's ContentResolver and decoded as a downloaded one would be.
 */
public class LocalEnabledImageRequest extends ImageRequest {
    public LocalEnabledImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
            Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
    }

    @Override
    public void deliverError(VolleyError error) {
        Uri uri = Uri.parse(getUrl());
        if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                && !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            super.deliverError(error);
            return;
        }
        Response<Bitmap> response;
        try {
            response = parseNetworkResponse(new NetworkResponse(readLocal(uri)));
        } catch (Exception e) {
            super.deliverError(new VolleyError(e));
            return;
        }
        if (response.isSuccess()) {
            deliverResponse(response.result);
        } else {
            super.deliverError(response.error);
        }
    }

    protected byte[] readLocal(Uri uri) throws Exception {
        InputStream is = DorrarixAppImpl.getAppContext().getContentResolver().openInputStream(uri);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            is.close();
        }
    }
}
