package dorrarix.ui.staggeredview;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter of a StaggeredGridView: it holds the items and gives one Container per item. The grid
 * draws through the containers, whose views come from an IContainerListener, so the adapter's own
 * getView is not used.
 */
public abstract class StaggeredAdapter<T> extends ArrayAdapter<T> {

    public StaggeredAdapter(Context context, List<T> items) {
        super(context, 0, items);
    }

    /**
     * Returns the container of the item at position, or null to leave the item out.
     */
    public abstract Container getContainer(int position);

    /**
     * Gives a Container its view and is told when the view is loaded, released or its image
     * request is to be cancelled.
     */
    public interface IContainerListener {
        View getView(int position, View convertView);

        void onLoad(int position, View v, boolean load);

        void onRelease(View v);

        void onCancleImageRequest(View v);
    }
}
