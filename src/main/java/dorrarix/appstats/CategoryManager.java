/*
 * Keeps the user's chosen app and game categories as JSON arrays in a shared-preference store, one
 * key for each. When nothing usable is stored, the first three subcategories in title order are
 * used instead. Saving sorts the list by title, ignoring case, and writes each category with
 * toJson; reading rebuilds each entry with the Category JSON constructor.
 */
package dorrarix.appstats;

import android.content.Context;

import dorrarix.appstats.constants.Category;
import dorrarix.util.DataStore;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryManager
{
    public static final String KEY_GAMES = "active-games";
    public static final String KEY_APPS = "active-apps";

    protected DataStore mDatastore;

    public CategoryManager(Context ctx)
    {
        mDatastore = new SharedPrefDataStore(ctx, "category-pref");
    }

    public List<Category> getActiveApps(Context ctx)
    {
        List<Category> categories = getActive(KEY_APPS);
        if (categories == null)
        {
            // Null means nothing is stored or the stored text could not be parsed; a stored empty
            // array gives an empty list and skips this fallback.
            categories = getDefault(getAppCategories(ctx), 3);
        }
        return categories;
    }

    public List<Category> getActiveGames(Context ctx)
    {
        List<Category> categories = getActive(KEY_GAMES);
        if (categories == null)
        {
            categories = getDefault(getGameCategories(ctx), 3);
        }
        return categories;
    }

    /**
     * Copies at most no leading elements in iteration order: e.g. no = 3 on five categories
     * returns the first three; a shorter list is copied whole; zero gives an empty list; a
     * negative no never equals i, so everything is copied.
     */
    public List<Category> getDefault(List<Category> categories, int no)
    {
        List<Category> list = new ArrayList<Category>();
        int i = 0;
        for (Category category : categories)
        {
            if (i == no)
            {
                break;
            }
            i++;
            list.add(category);
        }
        return list;
    }

    /**
     * Returns null both for a missing key and for text that fails to parse, so callers cannot tell
     * the two apart; an exception part-way through discards the entries already built.
     */
    public List<Category> getActive(String key)
    {
        String jsonApps = mDatastore.getString(key, null);
        if (jsonApps != null)
        {
            try
            {
                JSONArray array = new JSONArray(jsonApps);
                List<Category> list = new ArrayList<Category>();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject json = array.getJSONObject(i);
                    list.add(new Category(json));
                }
                return list;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    protected void sortCategory(List<Category> categories)
    {
        Collections.sort(categories, new Comparator<Category>()
        {
            @Override
            public int compare(Category lhs, Category rhs)
            {
                return lhs.getTitle().
                        compareToIgnoreCase(rhs.getTitle());
            }
        });
    }

    public void saveActiveApps(List<Category> categories)
    {
        saveActive(KEY_APPS, categories);
    }

    public void saveActiveGames(List<Category> categories)
    {
        saveActive(KEY_GAMES, categories);
    }

    public void saveActive(String key, List<Category> categories)
    {
        JSONArray array = new JSONArray();
        // This sorts the caller's list in place before serialising, so the caller sees the
        // reordering and the stored order is by title.
        sortCategory(categories);
        for (Category category : categories)
        {
            array.put(category.toJson());
        }
        L.d("%s - array:%s", key, new Object[]{array.toString()});
        mDatastore.putString(key, array.toString());
    }

    /**
     * Sorts the list returned by getSubCategories in place and returns that same list.
     */
    public List<Category> getAppCategories(Context ctx)
    {
        List<Category> categories = Category.getAppCategory().getSubCategories();
        sortCategory(categories);
        return categories;
    }

    public List<Category> getGameCategories(Context ctx)
    {

        List<Category> categories = Category.getGameCategories().getSubCategories();
        sortCategory(categories);
        return categories;
    }
}
