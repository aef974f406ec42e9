/*
 * Spinner adapter that lists App items by name, inflating a stock platform row for both the closed
 * spinner and its drop-down.
 */
package dorrarix.appstats.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import dorrarix.appstats.model.App;

import java.util.List;

public class WidgetAppAdapter extends ArrayAdapter<App> implements SpinnerAdapter {
    /**
     * Built from the adapter's context in the constructor and used by both view methods.
     */
    LayoutInflater mLayoutInflater;

    public WidgetAppAdapter(Context context, int textViewResourceId, List<App> objects) {
        super(context, textViewResourceId, objects);
        mLayoutInflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        App app = getItem(position);
        View view = mLayoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        TextView tvAppName = (TextView) view.findViewById(android.R.id.text1);
        tvAppName.setText(app.getAppName());
        return tvAppName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        App app = getItem(position);
        View view = mLayoutInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        TextView tvAppName = (TextView) view.findViewById(android.R.id.text1);
        tvAppName.setText(app.getAppName());
        // The App is attached as the tag, so code holding the selected view can read the App back
        // from it.
        tvAppName.setTag(app);
        return tvAppName;
    }
}
