package dorrarix.util;

/**
 * A key-value store of simple values.
 */
public interface DataStore {
	boolean containsKey(String key);

	Boolean contains(String key);

	String getString(String key, String defaultVal);

	void putString(String key, String value);

	Boolean getBoolean(String key, boolean defaultVal);

	void putBoolean(String key, Boolean value);

	int getInt(String key, int defaultVal);

	void putInt(String key, int value);

	long getLong(String key, long defaultVal);

	void putLong(String key, long value);

	void remove(String key);

	void clear();
}
