/*
 * EditText whose typeface comes from a "font" XML attribute read with no namespace and loaded
 * through Typefaces.get. The single-argument constructor never sets the path, so that init does
 * nothing. A load failure is logged and the default typeface is kept.
 */
package dorrarix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.Typefaces;

public class FontEditText extends EditText {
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

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.path = attrs.getAttributeValue(null, "font");
        init();
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.path = attrs.getAttributeValue(null, "font");
        init();
    }

    public FontEditText(Context context) {
        super(context);
        init();
    }

}
