/*
 * Static helpers that apply one view change to whichever target is given. If a RemoteViews is
 * supplied, the change is queued on it. Otherwise, if a preview View hierarchy is supplied, the
 * child is looked up by id and changed directly, and a missing child is logged through L.e. When
 * both are null, nothing happens. Name-based overloads resolve view ids and drawable URIs through
 * Util under the given package, then hand off to the id-based methods, so every drawable setter
 * ends in setImageViewUri.
 */
package dorrarix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextClock;
import android.widget.TextView;

public class WidgetComponentUtil {
    /**
     * Sentinel meaning "leave alpha as is". The alpha-less overloads pass it, and setImageViewUri
     * skips any alpha call when it sees this value, so -1 itself can never be applied as an alpha.
     */
    public static final int DEFAULT_ALPHA = -1;

    /**
     * The RemoteViews branch wins whenever rv is non-null, even if a preview view is also passed.
     */
    public static void setViewVisibility(RemoteViews rv, View previewView, int viewId, int visibility) {
        if (rv != null) {
            rv.setViewVisibility(viewId, visibility);
        } else if (previewView != null) {
            View view = previewView.findViewById(viewId);
            if (view != null) {
                view.setVisibility(visibility);
            } else {
                L.e("setViewVisibility: could not find previewView: %s", viewId);
            }
        }
    }

    /**
     * The three overloads without an alpha argument forward DEFAULT_ALPHA, so the image's current
     * alpha is kept.
     */
    public static void setImageViewDrawable(Context context, String packageName, RemoteViews rv, View previewView, String imageViewIdName, String drawableIdName) {
        setImageViewDrawable(context, packageName, rv, previewView, imageViewIdName, drawableIdName, DEFAULT_ALPHA);
    }

    public static void setImageViewDrawable(Context context, String packageName, RemoteViews rv, View previewView, int imageViewResId, String drawableIdName) {
        setImageViewDrawable(context, packageName, rv, previewView, imageViewResId, drawableIdName, DEFAULT_ALPHA);
    }

    public static void setImageViewDrawable(Context context, String packageName, RemoteViews rv, View previewView, int imageViewResId, int drawableId) {
        setImageViewDrawable(context, packageName, rv, previewView, imageViewResId, drawableId, DEFAULT_ALPHA);
    }

    /**
     * Both the image view and the drawable are given by resource name. They are resolved in
     * packageName's resources before the shared URI path runs.
     */
    public static void setImageViewDrawable(Context context, String packageName, RemoteViews rv, View previewView, String imageViewIdName, String drawableIdName, int alpha) {
        int viewResId = Util.getIdResource(context, packageName, imageViewIdName);
        Uri uri = Util.getDrawableUri(context, packageName, drawableIdName);
        L.d("setting uri - imageViewId: %s, uri.toString(): %s, alpha: %s", imageViewIdName, uri.toString(), alpha);
        setImageViewUri(rv, previewView, viewResId, uri, alpha);
    }

    /**
     * The view id is already known, so only the drawable name needs resolving to a URI.
     */
    public static void setImageViewDrawable(Context context, String packageName, RemoteViews rv, View previewView, int imageViewResId, String drawableIdName, int alpha) {
        Uri uri = Util.getDrawableUri(context, packageName, drawableIdName);
        L.d("setting uri - imageViewResId: %s, uri.toString(): %s, alpha: %s", imageViewResId + "", uri.toString(), alpha);
        setImageViewUri(rv, previewView, imageViewResId, uri, alpha);
    }

    public static void setImageViewDrawable(Context context, String packageName, RemoteViews rv, View previewView, int imageViewResId, int drawableId, int alpha) {
        Uri uri = Util.getDrawableUri(context, packageName, drawableId);
        L.d("setting uri - imageViewResId: %s, uri.toString(): %s, alpha: %s", imageViewResId + "", uri.toString(), alpha);
        setImageViewUri(rv, previewView, imageViewResId, uri, alpha);
    }

    /**
     * Common end point for all drawable setters. It validates the URI, sets the image, and then
     * applies alpha only when a non-default value was asked for.
     */
    public static void setImageViewUri(RemoteViews rv, View previewView, int imageViewResId, Uri uri, int alpha) {
        // A path ending in "/0" is rejected and logged, and neither target is touched. For
        // example, ".../0" is refused, while ".../10" passes because it ends in "/10", not "/0".
        if (uri.getPath().endsWith("/0")) {
            L.e("Invalid uri for: %s", imageViewResId);
        } else if (rv != null) {
            rv.setImageViewUri(imageViewResId, uri);

            // set alpha if not default
            if (alpha != DEFAULT_ALPHA) {
                // RemoteViews.setInt calls the named one-int method on the remote ImageView, so
                // this invokes ImageView.setAlpha(int) with the same value the preview branch
                // uses.
                rv.setInt(imageViewResId, "setAlpha", alpha);
            }
        } else if (previewView != null) {
            // The cast assumes the id belongs to an ImageView. A different view type under this id
            // throws ClassCastException rather than being logged.
            ImageView imageView = (ImageView) previewView.findViewById(imageViewResId);
            if (imageView != null) {
                imageView.setImageURI(uri);
                if (alpha != DEFAULT_ALPHA) {
                    imageView.setAlpha(alpha);
                }
            } else {
                L.e("could not find view - id: %s, uri.toString(): %s", imageViewResId + "", uri.toString());
            }
        }
    }

    /**
     * Unlike the text color setters, a color of 0 is not filtered here and is passed through as
     * is.
     */
    public static void setImageViewColorFilter(RemoteViews rv, View previewView, int imageViewResId, int color) {
        if (rv != null) {
            // Through setInt, this reaches ImageView.setColorFilter(int) on the remote side by
            // method name.
            rv.setInt(imageViewResId, "setColorFilter", color);
        } else if (previewView != null) {
            ImageView imageView = (ImageView) previewView.findViewById(imageViewResId);
            if (imageView != null) {
                imageView.setColorFilter(color);
            } else {
                L.e("could not find previewView: %s for coloring", imageViewResId);
            }
        }
    }

    public static void removeImageViewColorFilter(RemoteViews rv, View previewView, int imageViewResId) {
        if (rv != null) {
            // The remote path calls setColorFilter with 0 through setInt, while the preview path
            // below uses clearColorFilter.
            rv.setInt(imageViewResId, "setColorFilter", 0);
        } else if (previewView != null) {
            ImageView imageView = (ImageView) previewView.findViewById(imageViewResId);
            if (imageView != null) {
                imageView.clearColorFilter();
            } else {
                L.e("could not find previewView: %s for coloring", imageViewResId);
            }
        }
    }

    /**
     * The view is named rather than given by id, so its id is resolved in packageName first.
     */
    public static void setImageBitmap(Context context, RemoteViews rv, View previewView, String packageName, String viewIdName, Bitmap bm) {
        int viewResId = Util.getIdResource(context, packageName, viewIdName);
        setImageBitmap(rv, previewView, viewResId, bm);
    }

    /**
     * The Bitmap is handed over as is to the remote or preview ImageView.
     */
    public static void setImageBitmap(RemoteViews rv, View previewView, int imageViewResId, Bitmap bm) {
        if (rv != null) {
            rv.setImageViewBitmap(imageViewResId, bm);
        } else if (previewView != null) {
            ImageView imageView = (ImageView) previewView.findViewById(imageViewResId);
            if (imageView != null) {
                imageView.setImageBitmap(bm);
            } else {
                L.e("could not find view: %s for bitmap", imageViewResId);
            }
        }
    }

    public static void setTextClockColor(RemoteViews rv, View previewView, int textClockResId, int color) {
        // A color of 0 is treated as unset and only triggers a warning. As a result, fully
        // transparent 0x00000000 can never be applied to a clock through this method.
        if (color != 0) {
            if (rv != null) {
                rv.setTextColor(textClockResId, color);
            } else if (previewView != null) {
                TextClock textClock = (TextClock) previewView.findViewById(textClockResId);
                if (textClock != null) {
                    textClock.setTextColor(color);
                } else {
                    L.e("could not find previewView: %s for coloring", textClockResId);
                }
            }
        } else {
            L.w("Cannot set color, invalid: %s", color);
        }
    }

    /**
     * Only the preview gets the text. With a non-null rv the call does nothing, even if
     * previewView is also set.
     */
    public static void setTextClockText(RemoteViews rv, View previewView, int textClockResId, String val) {
        if (rv == null && previewView != null) {
            // only the preview view is updated; remote views are left unchanged
            TextClock textClock = (TextClock) previewView.findViewById(textClockResId);
            if (textClock != null) {
                textClock.setText(val);
            } else {
                L.e("could not find previewView: %s for val: %s", textClockResId + "", val);
            }
        }
    }

    /**
     * As with setTextClockText, the typeface is applied only to the preview TextClock.
     */
    public static void setTypeface(RemoteViews rv, View previewView, int textClockResId, Typeface val) {
        if (rv == null && previewView != null) {
            // only the preview view is updated; remote views are left unchanged
            TextClock textClock = (TextClock) previewView.findViewById(textClockResId);
            if (textClock != null) {
                textClock.setTypeface(val);
            } else {
                L.e("could not find previewView: %s for val: %s", textClockResId + "", val);
            }
        }
    }

    /**
     * The color is applied before the text. A color of 0 skips only the color step, and the text
     * is still set.
     */
    public static void setTextViewText(RemoteViews rv, View previewView, int textViewResId, String val, int color) {
        setTextViewColor(rv, previewView, textViewResId, color);
        setTextViewText(rv, previewView, textViewResId, val);
    }

    /**
     * This follows the same zero-color rule as setTextClockColor. The cast assumes a TextView or a
     * subclass at the id.
     */
    public static void setTextViewColor(RemoteViews rv, View previewView, int textViewResId, int color) {
        if (color != 0) {
            if (rv != null) {
                rv.setTextColor(textViewResId, color);
            } else if (previewView != null) {
                TextView textView = (TextView) previewView.findViewById(textViewResId);
                if (textView != null) {
                    textView.setTextColor(color);
                } else {
                    L.e("could not find previewView: %s for coloring", textViewResId);
                }
            }
        } else {
            L.w("Cannot set color, invalid: %s", color);
        }
    }

    /**
     * The RemoteViews branch queues setTextViewText, and the preview branch sets the text on the
     * found TextView immediately.
     */
    public static void setTextViewText(RemoteViews rv, View previewView, int textViewResId, String val) {
        if (rv != null) {
            rv.setTextViewText(textViewResId, val);
        } else if (previewView != null) {
            TextView textView = (TextView) previewView.findViewById(textViewResId);
            if (textView != null) {
                textView.setText(val);
            } else {
                L.e("could not find previewView: %s for val: %s", textViewResId + "", val);
            }
        }
    }
}
