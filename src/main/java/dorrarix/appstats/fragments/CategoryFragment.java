/*
 * Shows one kind of category, chosen by mApps, as a multiple-choice ListView whose checks start
 * from CategoryManager's active list for that kind. Row i is always mCategories[i], so list
 * positions and category indexes are the same, which both the first check loop and
 * saveActiveCategories rely on. onCreateView must fill mView before onActivityCreated looks up the
 * list in it. Each save writes the whole checked set, not just the tapped row.
 */
package dorrarix.appstats.fragments;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dorrarix.appstats.CategoryManager;
import dorrarix.appstats.constants.Category;

import com.appstats.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app or game categories, each with a check mark. The checked ones are the categories the
 * drawer lists; every tap saves them and rebuilds the drawer.
 */
public class CategoryFragment extends CoreFragment {

    /**
     * Picks apps or games in every lookup, save and title.
     */
    protected boolean mApps;
    protected CategoryManager mCategoryManager;
    protected List<Category> mCategories;
    protected ListView mListView;

    /**
     * @param apps true for the app categories, false for the game categories
     */
    public CategoryFragment(boolean apps) {
        super();
        mApps = apps;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_category, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCategoryManager = new CategoryManager(getAppContext());
        // Read once per activity creation; the rows and their checks depend on the order this list
        // has.
        mCategories = mApps ? mCategoryManager.getAppCategories(getAppContext())
                : mCategoryManager.getGameCategories(getAppContext());
        List<Category> activeCategories = mApps ? mCategoryManager.getActiveApps(getAppContext())
                : mCategoryManager.getActiveGames(getAppContext());

        // Category.toString() gives "title:code", so the rows are given the titles.
        List<String> titles = new ArrayList<>();
        for (Category category : mCategories) {
            titles.add(category.getTitle());
        }
        mListView = (ListView) mView.findViewById(R.id.categoryList);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(new ArrayAdapter<>(getCoreActivity(), android.R.layout.simple_list_item_multiple_choice, titles));
        // Runs after setAdapter so the positions exist; contains relies on Category equality
        // between the two lists.
        for (int i = 0; i < mCategories.size(); i++) {
            mListView.setItemChecked(i, activeCategories.contains(mCategories.get(i)));
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView has already toggled the tapped row before calling this listener, so
                // the save sees the new state.
                saveActiveCategories();
            }
        });
    }

    protected void saveActiveCategories() {
        List<Category> activeCategories = new ArrayList<>();
        // Positions never checked are absent and read as false, so an untouched list saves an
        // empty selection.
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mCategories.size(); i++) {
            if (checked.get(i)) {
                activeCategories.add(mCategories.get(i));
            }
        }
        if (mApps) {
            mCategoryManager.saveActiveApps(activeCategories);
        } else {
            mCategoryManager.saveActiveGames(activeCategories);
        }
        // Runs after the save so the drawer reads the new active categories.
        getCoreActivity().getDrawerHelper().updateCategory();
    }

    @Override
    public void setActionBar() {
        super.setActionBar();
        setTitle(getString(mApps ? R.string.apps : R.string.games));
    }

    @Override
    public String getUniqueId() {
        // The apps and games lists are different screens to the fragment stack and the drawer.
        return super.getUniqueId() + (mApps ? "-apps" : "-games");
    }
}
