/*
 * Loads typefaces from app assets once per asset path and serves later requests from a shared
 * cache guarded by a lock on that cache.
 */
package dorrarix.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface get(Context ctx, String assetPath) {
		synchronized (cache) {
			if (!cache.containsKey(assetPath)) {
				try {
					Typeface t = Typeface.createFromAsset(ctx.getAssets(), assetPath);
					cache.put(assetPath, t);
				} catch (Exception e) {
					L.e("Could not get typeface: %s because: %s", assetPath, e.getMessage());
					ExceptionLogger.log(e);
					// A failed load is not cached, so the next call for the same path tries again.
					return null;
				}
			}
			return cache.get(assetPath);
		}
	}
}
