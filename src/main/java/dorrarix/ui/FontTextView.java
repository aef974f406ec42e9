/*
 * TextView whose typeface is loaded by Typefaces.get from a "font" XML attribute read with no
 * namespace. init runs after the path is read, and it skips a null or empty path and edit mode.
 * Any exception is logged, leaving the default typeface in place.
 */
package dorrarix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.Typefaces;

public class FontTextView extends TextView {
    private String path;

    private void init() {
        if (!isInEditMode() && path != null && !"".equals(path)) {
            try {
                setTypeface(Typefaces.get(getContext(), path));
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }
    }
    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.path = attrs.getAttributeValue(null, "font");
        init();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.path = attrs.getAttributeValue(null, "font");
        init();
    }

    public FontTextView(Context context) {
        super(context);
        init();
    }

}
