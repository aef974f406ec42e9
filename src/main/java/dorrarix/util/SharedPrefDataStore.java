/*
 * Implements DataStore over a single Android preferences file, chosen by name at construction,
 * with no fallback to any other file. Every call looks the file up again through the stored
 * Context. Each write opens an editor, applies one change and commits it synchronously. Beyond the
 * interface, the class exposes the raw map, the key set, an editor and a JSON copy of all entries.
 */
package dorrarix.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefDataStore implements DataStore {
	/**
	 * Held for the store's lifetime; every lookup of the preferences file goes through this
	 * Context.
	 */
	protected Context mCtx;
	protected String mPrefsName;
	
	public SharedPrefDataStore(Context ctx, String prefsName) {
		mCtx = ctx;
		mPrefsName = prefsName;
	}
	
	@Override
	public boolean containsKey(String key) {
		SharedPreferences sp = getSharedPreferences();
		// Same check as contains below, which returns the answer boxed.
		return sp.contains(key);
	}

	@Override
	public String getString(String key, String defaultVal) {
		L.d("key: %s", key);
		SharedPreferences sp = getSharedPreferences();
		return sp.getString(key, defaultVal);
	}

	@Override
	public void putString(String key, String value) {
		L.d("key: %s, value: %s", key, value);
		SharedPreferences sp = getSharedPreferences();
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putString(key, value);
	    editor.commit();		
	}

	/**
	 * Remove the value from the data store with the specified key
	 */
	@Override
	public void remove(String key) {
		L.d("key: %s", key);
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.commit();
	}
	
	@Override
	public void clear() {
		L.d("mPrefsName: %s", mPrefsName);
		SharedPreferences sp = getSharedPreferences();
	    SharedPreferences.Editor editor = sp.edit();
	    editor.clear();
	    editor.commit();
	}

	@Override
	public void putBoolean(String key, Boolean value) {
		L.d("key: %s, value: %s", key, value);
		SharedPreferences sp = getSharedPreferences();
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putBoolean(key, value);
	    editor.commit();
	}

	@Override
	public Boolean getBoolean(String key, boolean defaultVal) {
		SharedPreferences sp = mCtx.getSharedPreferences(mPrefsName, Activity.MODE_PRIVATE);
		return sp.getBoolean(key, defaultVal);
	}

	@Override
	public Boolean contains(String key) {
		SharedPreferences sp = mCtx.getSharedPreferences(mPrefsName, Activity.MODE_PRIVATE);
		return sp.contains(key);
	}

	@Override
	public void putInt(String key, int value) {
		L.d("key: %s, value: %s", key, value);
		SharedPreferences sharePrefs = getSharedPreferences();
		SharedPreferences.Editor editor = sharePrefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	@Override
	public int getInt(String key, int defaultVal) {
		L.d("key: %s", key);
		SharedPreferences sp = mCtx.getSharedPreferences(mPrefsName, Activity.MODE_PRIVATE);
		return sp.getInt(key, defaultVal);
	}

	@Override
	public void putLong(String key, long value) {
		L.d("key: %s, value: %s", key, value);
		SharedPreferences sharePrefs = getSharedPreferences();
		SharedPreferences.Editor editor = sharePrefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	@Override
	public long getLong(String key, long defaultVal) {
		L.d("key: %s", key);
		SharedPreferences sp = mCtx.getSharedPreferences(mPrefsName, Activity.MODE_PRIVATE);
		return sp.getLong(key, defaultVal);
	}
	
	public Map<String, ?> getAll() {
		return getSharedPreferences().getAll();
	}
	
	public Set<String> getKeySet() {
		Map<String, ?> all = getSharedPreferences().getAll();
		// Guards against a null map; the keys come from the map returned by this one call.
		return all == null ? null : all.keySet();
	}

	public SharedPreferences getSharedPreferences() {
		return mCtx.getSharedPreferences(mPrefsName, Activity.MODE_PRIVATE);
	}
	
	/**
	 * Copies every stored entry into a new JSONObject. An entry that JSONObject.put rejects is
	 * logged and left out, so the result can hold fewer keys than the file.
	 */
	public JSONObject toJson() {
		Map<String, ?> map = getAll();
		Set<String> keys = map.keySet();
		JSONObject json = new JSONObject();
		for (String key : keys) {
			try {
				json.put(key, map.get(key));
			} catch (JSONException e) {
				ExceptionLogger.log(e);
			}
		}
		return json;
	}

	/**
	 * Returns a new editor each time; its changes persist only after the caller commits or applies
	 * it.
	 */
	public SharedPreferences.Editor getEditor(){
		return getSharedPreferences().edit();
	}

}
