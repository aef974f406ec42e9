/*
 * Models a tree of store categories, each holding a display title, an upper-case code and an
 * optional list of child categories. A tree can be built in code, where the code is derived from
 * the title if none is given, or parsed from JSON, and toJson writes it back in the same shape.
 * Static factories build fixed "App" and "Game" trees on every call. The map helpers flatten those
 * trees into title-to-code lookups, which the name translators use before falling back to the same
 * upper-casing rule as generateCode.
 */
package dorrarix.appstats.constants;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

	/**
	 * Compared by equals and isMetaCategory, so it must be non-null whenever those are used.
	 */
	protected String mTitle;
	protected String mCode;
	public List<Category> mSubCategories;

	public Category(String title) {
		this(title, null, null);
	}

	public Category(String title, List<Category> categories) {
		this(title, null, categories);
	}

	public Category(String title, String code) {
		this(title, code, null);
	}

	/**
	 * mTitle is assigned before generateCode runs because the generated code is read from the
	 * title, so a null title with a null code throws here. A null categories list is kept as null,
	 * not replaced by an empty list.
	 */
	public Category(String title, String code, List<Category> categories) {
		this.mTitle = title;
		this.mCode = code;
		if (code == null) {
			this.mCode = generateCode();
		}
		this.mSubCategories = categories;
	}

	/**
	 * Any failure, such as a missing "code" or "title" key, is caught and printed, so the object
	 * can come out partly filled. For example, code can be set while title stays null. Children
	 * are parsed recursively, and when "subCategories" is absent the list stays null.
	 */
	public Category(JSONObject json) {
		try {
			this.mCode = json.getString("code");
			this.mTitle = json.getString("title");
			if (json.has("subCategories")) {
				JSONArray categoriesJson = json.getJSONArray("subCategories");
				this.mSubCategories = new ArrayList<Category>();
				for (int i = 0; i < categoriesJson.length(); i++) {
					JSONObject categoryJson = categoriesJson.getJSONObject(i);
					mSubCategories.add(new Category(categoryJson));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if a put fails.
	 */
	public JSONObject toJson() {

		JSONObject json = null;
		try {
			json = new JSONObject();

			json.put("code", mCode);
			json.put("title", mTitle);
			// The "subCategories" key is written only for a non-null list, so reading the output
			// back through the JSON constructor keeps the difference between a null list and an
			// empty one.
			if (mSubCategories != null) {
				JSONArray array = new JSONArray();
				for (Category category : mSubCategories) {
					// Recurses through the whole subtree, so nested children are serialised to any
					// depth.
					array.put(category.toJson());
				}
				json.put("subCategories", array);
			}
		} catch (JSONException e) {
			Log.e(Category.class.getSimpleName(),
					"Got parsing error: " + e.getMessage());
			json = null;
		}

		return json;
	}

	private String generateCode() {
		// Both replaceAll patterns are plain characters with no regex meaning, so "Books &
		// Reference" becomes "BOOKS_&_REFERENCE" and then "BOOKS_AND_REFERENCE".
		return mTitle.toUpperCase().replaceAll(" ", "_")
				.replaceAll("&", "AND");
	}

	public String getTitle() {
		return mTitle;
	}

	public String getCode() {
		return mCode;
	}

	public List<Category> getSubCategories() {
		return mSubCategories;
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses the title alone and ignores the code, so the app "Sports" (code SPORTS)
		// equals the game "Sports" (code GAME_SPORTS).
		Category cat = (Category) o;
		return mTitle.equals(cat.mTitle);
	}

	public static Category getAppCategory() {
		List<Category> apps = new ArrayList<Category>();

		apps.add(new Category("Books & Reference"));
		apps.add(new Category("Business"));
		apps.add(new Category("Comics"));
		apps.add(new Category("Communication"));
		apps.add(new Category("Education"));
		apps.add(new Category("Entertainment"));
		apps.add(new Category("Finance"));
		apps.add(new Category("Health & Fitness"));
		apps.add(new Category("Libraries & Demo"));
		apps.add(new Category("Lifestyle"));
		// An explicit code overrides the one generateCode would produce, "LIVE_WALLPAPER".
		apps.add(new Category("Live Wallpaper", "APP_WALLPAPER"));
		apps.add(new Category("Media & Video"));
		apps.add(new Category("Medical"));
		apps.add(new Category("Music & Audio"));
		apps.add(new Category("News & Magazines"));
		apps.add(new Category("Personalization"));
		apps.add(new Category("Photography"));
		apps.add(new Category("Productivity"));
		apps.add(new Category("Shopping"));
		apps.add(new Category("Social"));
		apps.add(new Category("Sports"));
		apps.add(new Category("Tools"));
		apps.add(new Category("Transportation"));
		apps.add(new Category("Travel & Local"));
		apps.add(new Category("Weather"));
		apps.add(new Category("Widgets", "APP_WIDGETS"));

		return new Category("App", apps);
	}

	public static Category getGameCategories() {
		List<Category> games = new ArrayList<Category>();

		games.add(new Category("Action", "GAME_ACTION"));
		games.add(new Category("Adventure", "GAME_ADVENTURE"));
		games.add(new Category("Arcade", "GAME_ARCADE"));
		games.add(new Category("Board", "GAME_BOARD"));
		games.add(new Category("Card", "GAME_CARD"));
		games.add(new Category("Casino", "GAME_CASINO"));
		games.add(new Category("Casual", "GAME_CASUAL"));
		games.add(new Category("Educational", "GAME_EDUCATIONAL"));
		games.add(new Category("Family", "GAME_FAMILY"));
		games.add(new Category("Music", "GAME_MUSIC"));
		games.add(new Category("Puzzle", "GAME_PUZZLE"));
		games.add(new Category("Racing", "GAME_RACING"));
		games.add(new Category("Role Playing", "GAME_ROLE_PLAYING"));
		games.add(new Category("Simulation", "GAME_SIMULATION"));
		games.add(new Category("Sports", "GAME_SPORTS"));
		games.add(new Category("Strategy", "GAME_STRATEGY"));
		games.add(new Category("Trivia", "GAME_TRIVIA"));
		games.add(new Category("Word", "GAME_WORD"));

		return new Category("Game", games);
	}

	/**
	 * App children come first and game children second. "Sports" appears twice, once from each
	 * tree, with different codes.
	 */
	public static List<Category> getCategories() {
		List<Category> categories = new ArrayList<Category>();
		categories.addAll(getAppCategory().getSubCategories());
		categories.addAll(getGameCategories().getSubCategories());
		return categories;
	}

	public static Map<String, String> getAppsCategoryMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (Category category : getAppCategory().getSubCategories()) {
			map.put(category.getTitle(), category.getCode());
		}

		return map;
	}

	/**
	 * Trims the input before lookup. A title not in the app map still gets a code from the
	 * generateCode rule, so " Role Playing " yields "ROLE_PLAYING" here but "GAME_ROLE_PLAYING"
	 * from the game variant.
	 */
	public static String getPlayStoreAppCategoryName(String category) {

		String trimCategory = category.trim();
		Map<String, String> map = getAppsCategoryMap();

		return map.containsKey(trimCategory) ? map.get(trimCategory)
				: trimCategory.toUpperCase().replaceAll(" ", "_")
						.replaceAll("&", "AND");

	}
	
	public static Map<String, String> getGameCategoryMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (Category category : getGameCategories().getSubCategories()) {
			map.put(category.getTitle(), category.getCode());
		}

		return map;
	}

	public static String getPlayStoreGameCategoryName(String category) {

		String trimCategory = category.trim();
		Map<String, String> map = getGameCategoryMap();

		return map.containsKey(trimCategory) ? map.get(trimCategory)
				: trimCategory.toUpperCase().replaceAll(" ", "_")
						.replaceAll("&", "AND");

	}



	public static String getPlayStoreCategoryName(String category) {

		String trimCategory = category.trim();
		Map<String, String> map = getAppsCategoryMap();
		// Game entries are added after app entries and overwrite them on a shared title, so
		// "Sports" resolves to "GAME_SPORTS".
		map.putAll(getGameCategoryMap());

		return map.containsKey(trimCategory) ? map.get(trimCategory)
				: trimCategory.toUpperCase().replaceAll(" ", "_")
						.replaceAll("&", "AND");

	}

	@Override
	public String toString() {
		return mTitle + ":" + mCode;
	}

	/**
	 * Returns a new list on each call.
	 */
	protected List<Category> getMetaCategories() {
		List<Category> metaCategories = new ArrayList<Category>();

		metaCategories.add(new Category("Live Wallpaper", "APP_WALLPAPER"));
		metaCategories.add(new Category("Widgets", "APP_WIDGETS"));

		return metaCategories;
	}

	/**
	 * Because equals compares titles, a Category("Widgets") whose code was generated as "WIDGETS"
	 * still counts as a meta category.
	 */
	public boolean isMetaCategory() {
		for (Category category : getMetaCategories()) {
			if (this.equals(category))
				return true;
		}

		return false;
	}

}
