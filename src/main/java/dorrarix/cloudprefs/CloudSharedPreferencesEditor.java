/*
 * Wraps a SharedPreferences.Editor so that each edit goes to the local backing editor and is also
 * recorded in two JSON objects. Puts go into add and removals into remove, and each call moves its
 * key out of the other object, so the last call for a key wins. commit writes the backing editor
 * first. Only after that write succeeds does it hand the serialized changeset to the parent
 * CloudSharedPreferences, and apply runs the same path.
 */
package dorrarix.cloudprefs;

import android.content.SharedPreferences;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The editor class for CloudSharedPreferences.
 */
class CloudSharedPreferencesEditor implements SharedPreferences.Editor {
    final SharedPreferences.Editor backing;
    final CloudSharedPreferences parent;
    final boolean sendToServer;
    final JSONObject add;
    /**
     * Used as a set of removed keys: each value is JSONObject.NULL, so it serializes as e.g.
     * {"theme":null}.
     */
    final JSONObject remove;
    boolean clearFirst;

    public CloudSharedPreferencesEditor(CloudSharedPreferences parent,
            SharedPreferences.Editor backing, boolean sendToServer) {
        this.parent = parent;
        this.backing = backing;
        this.sendToServer = sendToServer;
        this.add = new JSONObject();
        this.remove = new JSONObject();
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        try {
            // The JSON step runs before the backing editor is touched, so a JSONException leaves
            // this key unchanged locally; a null value makes put drop the key from add rather than
            // store it.
            add.put(key, value);
            remove.remove(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Error setting value", e);
        }
        backing.putString(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        try {
            JSONArray array = new JSONArray();
            for (String value : values) {
                array.put(value);
            }
            add.put(key, array);
            remove.remove(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Error setting value", e);
        }
        backing.putStringSet(key, values);
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        try {
            add.put(key, value);
            remove.remove(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Error setting value", e);
        }
        backing.putInt(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        try {
            add.put(key, value);
            remove.remove(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Error setting value", e);
        }
        backing.putLong(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        try {
            // The float widens to double; org.json rejects NaN and infinite values, which then
            // surface as IllegalArgumentException.
            add.put(key, value);
            remove.remove(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Error setting value", e);
        }
        backing.putFloat(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        try {
            add.put(key, value);
            remove.remove(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Error setting value", e);
        }
        backing.putBoolean(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        try {
            add.remove(key);
            // Clearing add and marking remove means put-then-remove sends only the removal, and
            // remove-then-put sends only the put.
            remove.put(key, JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Error setting value", e);
        }
        backing.remove(key);
        return this;
    }

    @Override
    public SharedPreferences.Editor clear() {
        // Only raises the flag; entries already in add and remove are kept and sent alongside
        // clear=true at commit.
        clearFirst = true;
        backing.clear();
        return this;
    }

    @Override
    public boolean commit() {
        String text = null;
        if (sendToServer) {
            try {
                // Produces {"clear":false,"add":{...},"remove":{...},"t":<millis>}, with t taken
                // at commit time rather than edit time.
                JSONObject changeset = new JSONObject();
                changeset.put("clear", clearFirst);
                changeset.put("add", add);
                changeset.put("remove", remove);
                long now = System.currentTimeMillis();
                changeset.put("t", now);
                text = changeset.toString();
            } catch (JSONException e) {
                throw new IllegalStateException("Error building changeset", e);
            }
        }
        // The local write comes first; if it returns false nothing is queued, so unpersisted edits
        // are not sent.
        boolean success = backing.commit();
        if (success && sendToServer) {
            parent.enqueueChangeset(text);
        }
        return success;
    }

    @Override
    public void apply() {
        commit();
    }
}
