/*
 * Converts objects to and from JSON with Gson.
 */
package unique.packagename.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class ObjectUtil {

    private static final String TAG = "ObjectUtil";

    public static String objectToString(Object o) {
        return new Gson().toJson(o);
    }

    /**
     * Returns null instead of throwing when the text is not valid JSON for clazz; the result is a
     * plain Object that the caller must cast.
     */
    public static Object stringToObject(String json, Class clazz) {
        Object obj;
        try {
            obj = new GsonBuilder().create().fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            return null;
        }
        return obj;
    }
}
