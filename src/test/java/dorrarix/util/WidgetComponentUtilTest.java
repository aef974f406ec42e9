/*
 * Drives WidgetComponentUtil's setters, which take both a RemoteViews and a plain View, passing
 * null for one of them in each test. On the RemoteViews path the recorded actions are applied into
 * a real view before reading. On the preview path the inflated layout is changed directly and read
 * at once.
 */
package dorrarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextClock;
import android.widget.TextView;

import com.appstats.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A caller's home screen widget, filled through WidgetComponentUtil: on the RemoteViews or on a preview. */
@RunWith(RobolectricTestRunner.class)
public class WidgetComponentUtilTest {

    private Application app;
    private String pkg;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
    }

    @Test
    public void fillsTheWidgetsRemoteViews() {
        RemoteViews rv = new RemoteViews(pkg, R.layout.widget_example);

        WidgetComponentUtil.setTextViewText(rv, null, R.id.widget_text, "Sky Weather", Color.RED);
        // View and drawable are given by resource name and resolved against the package.
        WidgetComponentUtil.setImageViewDrawable(app, pkg, rv, null, "widget_image", "app_icon_thumb");
        WidgetComponentUtil.setViewVisibility(rv, null, R.id.widget_clock, View.GONE);

        // Only applying the RemoteViews inflates the layout and replays the recorded setters, so
        // nothing can be read before this.
        View widget = rv.apply(app, new FrameLayout(app));
        TextView text = (TextView) widget.findViewById(R.id.widget_text);
        assertEquals("Sky Weather", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        ImageView image = (ImageView) widget.findViewById(R.id.widget_image);
        // The drawable came from the resource named "app_icon_thumb".
        assertEquals(R.drawable.app_icon_thumb, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_clock).getVisibility());
    }

    @Test
    public void fillsThePreviewView() {
        View preview = LayoutInflater.from(app).inflate(R.layout.widget_example, null);

        WidgetComponentUtil.setTextViewText(null, preview, R.id.widget_text, "Rain Radar", Color.BLUE);
        // This overload takes resource ids directly, plus an image alpha of 128.
        WidgetComponentUtil.setImageViewDrawable(app, pkg, null, preview, R.id.widget_image, R.drawable.app_icon_thumb, 128);
        WidgetComponentUtil.setTextClockText(null, preview, R.id.widget_clock, "12:00");

        assertEquals("Rain Radar", ((TextView) preview.findViewById(R.id.widget_text)).getText().toString());
        assertEquals(Color.BLUE, ((TextView) preview.findViewById(R.id.widget_text)).getCurrentTextColor());
        ImageView image = (ImageView) preview.findViewById(R.id.widget_image);
        assertEquals(R.drawable.app_icon_thumb, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(128, image.getImageAlpha());
        // The clock text is set directly on the TextClock in the preview.
        assertEquals("12:00", ((TextClock) preview.findViewById(R.id.widget_clock)).getText().toString());
    }

    @Test
    public void anUnknownDrawableAndAColourOfZeroLeaveTheViewAsItWas() {
        View preview = LayoutInflater.from(app).inflate(R.layout.widget_example, null);
        TextView text = (TextView) preview.findViewById(R.id.widget_text);
        int colour = text.getCurrentTextColor();

        // A name with no matching drawable leaves the image untouched, so it stays without a
        // drawable.
        WidgetComponentUtil.setImageViewDrawable(app, pkg, null, preview, R.id.widget_image, "no_such_drawable");
        // A colour of 0 keeps the current text colour. Since Color.TRANSPARENT is also 0,
        // transparent text cannot be set this way.
        WidgetComponentUtil.setTextViewText(null, preview, R.id.widget_text, "Unit Converter", 0);

        assertNull(((ImageView) preview.findViewById(R.id.widget_image)).getDrawable());
        assertEquals("Unit Converter", text.getText().toString());
        assertEquals(colour, text.getCurrentTextColor());
    }
}
