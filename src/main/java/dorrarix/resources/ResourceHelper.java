package dorrarix.resources;

import android.content.Context;
import android.content.res.Resources;

public class ResourceHelper {

    private final Context applicationContext;
    private final Resources resources;

    public ResourceHelper(Context applicationContext) {
        this.applicationContext = applicationContext;
        this.resources = applicationContext.getResources();
    }

	/**
	 * get android string resource value by name
	 * 
	 * @param stringName resource name
	 * @return string resource value
	 * @throws IllegalArgumentException if resource not found
	 */
    public String getString(String stringName) {
        // getIdentifier returns 0 when no string resource of this name exists in the app's
        // package, so a missing name fails here with the name in the message.
        int id = resources.getIdentifier(stringName, "string", applicationContext.getPackageName());

        if(id == 0) {
            throw new IllegalArgumentException("Required resource not found: " + stringName);
        }

        return resources.getString(id);
    }
}
