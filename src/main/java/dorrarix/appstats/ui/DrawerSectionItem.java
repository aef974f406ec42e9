/*
 * Defines a drawer list row that shows a section title and, optionally, an overflow icon. withName
 * sets the title and the icon flag, ItemFactory creates the ViewHolder from the section layout,
 * and bindView copies the stored values into that holder's views.
 */
package dorrarix.appstats.ui;

import android.support.annotation.LayoutRes;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.appstats.android.R;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.AbstractDrawerItem;

import java.util.List;

public class DrawerSectionItem extends AbstractDrawerItem<DrawerSectionItem, DrawerSectionItem.ViewHolder> {
    protected StringHolder mName;
    protected boolean mShowOverflow;

    @Override
    public int getType() {
        // Gives the adapter a resource id to tell this row type apart from other drawer items.
        return R.id.drawer_section_item;
    }

    /**
     * Must be called before the item is bound, because bindView reads mName without a null check.
     * Returns this so calls can be chained.
     */
    public DrawerSectionItem withName(String name, boolean showOverflow) {
        this.mName = new StringHolder(name);
        this.mShowOverflow = showOverflow;
        return this;
    }

    @Override
    @LayoutRes
    public int getLayoutRes() {
        return R.layout.list_item_side_drawer_section;
    }

    @Override
    public void bindView(ViewHolder viewHolder, List payloads) {
        viewHolder.itemView.getContext();

        // Sets the row's view id from this item's hashCode.
        viewHolder.itemView.setId(hashCode());
        viewHolder.view.setClickable(true);
        viewHolder.view.setEnabled(true);
        viewHolder.view.setMinimumHeight(1);

        //set the text for the name
        viewHolder.name.setText(mName.getText());
        //set the decorative images
        viewHolder.overflow.setVisibility(mShowOverflow ? View.VISIBLE : View.GONE);

        // Hides the whole row from accessibility services.
        ViewCompat.setImportantForAccessibility(viewHolder.view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

        //call the onPostBindView method to trigger post bind view actions (like the listener to modify the item if required)
        onPostBindView(this, viewHolder.itemView);
    }

    @Override
    public ViewHolderFactory<ViewHolder> getFactory() {
        // Each call returns a new factory. The factory holds no state, so this has no other
        // effect.
        return new ItemFactory();
    }

    /**
     * our ItemFactory implementation which creates our ViewHolder lazy
     */
    public static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        @Override
        public ViewHolder create(View v) {
            return new ViewHolder(v);
        }
    }

    /**
     * our ViewHolder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected View view;
        protected View divider;
        protected TextView name;
        protected View overflow;

        /**
         * The constructor is private, so outside this class ViewHolders can only be created
         * through ItemFactory. It looks up the child views once from the inflated section layout.
         */
        private ViewHolder(View view) {
            super(view);
            this.view = view;
            this.divider = view.findViewById(R.id.material_drawer_divider);
            this.name = (TextView) view.findViewById(R.id.section_name);
            this.overflow = view.findViewById(R.id.overflow_icon);
        }
    }
}
