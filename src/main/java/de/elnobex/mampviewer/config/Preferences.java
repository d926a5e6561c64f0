/*
 * Wraps one private SharedPreferences file behind a singleton whose static initialize must run
 * before getInstance, or getInstance throws IllegalStateException. initialize is synchronized and
 * stores the preferences and a single editor in static fields that every instance method uses.
 * Each setter puts one value and commits it at once, so writes reach storage synchronously.
 * Getters return the given or type default when a key is absent.
 */
package de.elnobex.mampviewer.config;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static boolean mIsInitialized;

    private static final Preferences INSTANCE = new Preferences();

    private static final String PREFERENCE_FILE_NAME = "de.elnobex.mampviewer.SHARED_PREFERENCES";

    private static SharedPreferences sharedPrefs = null;

    /**
     * One editor is shared by every setter, and each put is followed by a commit, so no change
     * stays pending between calls.
     */
    private static SharedPreferences.Editor sharedEditor = null;

    private Preferences() {
    }

    /**
     * Calls after the first return at once, so the first context passed decides which preferences
     * file is opened.
     */
    public static synchronized void initialize(Context arg_context) {
        if (isInitialized()) {
            return;
        }
        sharedPrefs = arg_context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        sharedEditor = Preferences.sharedPrefs.edit();
        mIsInitialized = true;
    }

    private static boolean isInitialized() {
        return mIsInitialized;
    }

    public static Preferences getInstance() {
        if (!isInitialized()) {
            throw new IllegalStateException("please initialize the Preferences on the Application Start");
        }
        return INSTANCE;
    }


    /**
     * A missing key yields null.
     */
    public String getString(String arg_key) {
        if (sharedPrefs != null) {
            return sharedPrefs.getString(arg_key, null);
        } else {
            return null;
        }
    }

    public String getString(String arg_key, String arg_defaultValue) {
        if (sharedPrefs != null) {
            return sharedPrefs.getString(arg_key, arg_defaultValue);
        } else {
            return null;
        }
    }

    public void setString(String arg_key, String arg_value) {
        sharedEditor.putString(arg_key, arg_value);
        sharedEditor.commit();
    }

    /**
     * A missing key gives 0, and so does the state before initialization.
     */
    public int getInt(String arg_key) {
        if (sharedPrefs != null) {
            return sharedPrefs.getInt(arg_key, 0);
        } else {
            return 0;
        }
    }

    public int getInt(String arg_key, int arg_defaultValue) {
        if (sharedPrefs != null) {
            return sharedPrefs.getInt(arg_key, arg_defaultValue);
        } else {
            return arg_defaultValue;
        }
    }

    public void setInt(String arg_key, int arg_value) {
        sharedEditor.putInt(arg_key, arg_value);
        sharedEditor.commit();
    }

    public void setLong(String arg_key, long arg_value) {
        sharedEditor.putLong(arg_key, arg_value);
        sharedEditor.commit();
    }

    /**
     * No null check is needed here because the instance is reachable only through getInstance,
     * which requires sharedPrefs to have been set.
     */
    public long getLong(String arg_key) {
        return sharedPrefs.getLong(arg_key, 0L);
    }

    public void setFloat(String arg_key, float arg_value) {
        sharedEditor.putFloat(arg_key, arg_value);
        sharedEditor.commit();
    }

    /**
     * A missing key gives NaN, boxed into a Float, so callers can tell it apart from a stored 0.
     */
    public Float getFloat(String arg_key) {
        return sharedPrefs.getFloat(arg_key, Float.NaN);
    }

    public boolean getBoolean(String arg_key) {
        return sharedPrefs.getBoolean(arg_key, false);
    }

    public void setBoolean(String arg_key, boolean arg_value) {
        sharedEditor.putBoolean(arg_key, arg_value);
        sharedEditor.commit();
    }

    @SuppressWarnings({"NonConstantFieldWithUpperCaseName", "InterfaceNeverImplemented"})
    public interface Keys {

        //Schlüsselbund
        String BASE_KEY = "de.elnobex.mampviewer.PREFERENCE_FILE_KEY";

        String SELECTED_RESIZE = BASE_KEY + ".ETAG_ACTIVITIES";
    }

}
