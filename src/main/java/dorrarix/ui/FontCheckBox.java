/*
 * CheckBox that takes its typeface from a "font" XML attribute, read with no namespace and loaded
 * through Typefaces.get. Both attribute-set constructors read the path before calling init. init
 * does nothing for a null or empty path or in edit mode, and it logs any failure, leaving the
 * default typeface.
 */
package dorrarix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.Typefaces;

public class FontCheckBox extends CheckBox {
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

    public FontCheckBox(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        this.path = attributeSet.getAttributeValue(null, "font");
        init();
    }

    public FontCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.path = attributeSet.getAttributeValue(null, "font");
        init();
    }

    public FontCheckBox(Context context) {
        super(context);
        init();
    }

}
