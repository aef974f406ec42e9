/*
 * Button that sets its typeface from a "font" XML attribute, read with no namespace and passed to
 * Typefaces.get. Only the attribute-set constructors read the path, and init skips a null or empty
 * path and the layout editor. Any exception is logged and the default typeface stays.
 */
package dorrarix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.Typefaces;

public class FontButton extends Button {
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

    public FontButton(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        this.path = attributeSet.getAttributeValue(null, "font");
        init();
    }

    public FontButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.path = attributeSet.getAttributeValue(null, "font");
        init();
    }

    public FontButton(Context context) {
        super(context);
        init();
    }

}
