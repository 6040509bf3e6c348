/*
 * Static lookups that each read one key from a parsed JSONObject and turn a JSONException into a
 * logged error plus a null result. Callers therefore get null instead of an exception when a key
 * is missing or has the wrong type. The class also holds two key-name constants.
 */
package dk.alnolin.devicesdk.unity;

import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

import org.json.JSONException;
import org.json.JSONObject;

class LegoCommandHelper {
    static final String EXECUTE_IMMEDIATELY_KEY = "ExecuteImmediately";
    static final String REQUEST_FEEDBACK_KEY = "RequestFeedback";

    static Object requiredValueForKey(String key, JSONObject dic) {
        Object o = null;
        try {
            o = dic.get(key);
        }catch (JSONException e) {
            LDSDKLogger.e("Did not find mandatory value for key " + key + " in " + dic.toString(), e);
        }
        return o;
    }

    /**
     * Returns a boxed Integer that is null on failure, so unboxing it into an int without a check
     * throws NullPointerException.
     */
    @Nullable
    static Integer requiredIntegerForKey(String key, JSONObject dic) {
        Integer retVal = null;
        try {
            retVal = dic.getInt(key);
        }catch (JSONException e) {
            LDSDKLogger.e("Could not parse integer for key " + key + " in " + dic.toString(), e);
        }
        return retVal;
    }

    @Nullable
    static Boolean requiredBooleanForKey(String key, JSONObject dic) {
        Boolean retVal = null;
        try {
            retVal = dic.getBoolean(key);
        }catch (JSONException e) {
            LDSDKLogger.e("Could not parse boolean for key " + key + " in " + dic.toString(), e);
        }
        return retVal;
    }
}
