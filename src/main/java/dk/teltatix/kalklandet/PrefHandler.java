/*
 * Static access to the app's default SharedPreferences. The preferences are fetched once, on the
 * first call, and then cached in a static field. Every getter and setter calls checkPrefs first,
 * so any method can be called first. Writes use commit(), which finishes before returning. Missing
 * values read as null, false or -1. A stored flag decides whether getBasePath points into external
 * storage or into the app's internal files directory.
 */
package dk.teltatix.kalklandet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class PrefHandler {
    
    // ------------------------------------ VARIABLE(s) ------------------------------------- //
	private static SharedPreferences prefs;
    
    // ------------------------------------ GETTER(s)/SETTER(s) ----------------------------- //
    public static SharedPreferences getPrefs(Context c) {
        checkPrefs(c);
        return prefs;
    }
    
    public static void storeString(Context c, String path, String text) {
        checkPrefs(c);
        // commit() writes synchronously and returns whether it succeeded; that result is ignored
        // here and in the other store methods.
        prefs.edit().putString(path, text).commit();
    }

    public static String getString(Context c, String path) {
        checkPrefs(c);
        return prefs.getString(path, null);
    }
    
    public static void storeBoolean(Context c, String path, boolean bool) {
        checkPrefs(c);
        prefs.edit().putBoolean(path, bool).commit();
    }

    public static boolean getBoolean(Context c, String path) {
        checkPrefs(c);
        return prefs.getBoolean(path, false);
    }

  public static String getCurrentZipName(Context c) {
    checkPrefs(c);
    return prefs.getString(Const.CURRENT_ZIP_NAME, Const.ZIP_NAME);
  }
    
    public static int getInteger(Context c, String name) {
        checkPrefs(c);
        // -1 is the default for a missing key, so a stored -1 is indistinguishable from an absent
        // one.
        return prefs.getInt(name, -1);
    }
    
    public static void storeInt(Context c, String name, int number) {
        checkPrefs(c);
        prefs.edit().putInt(name, number).commit();
    }

  public static long getLong(Context c, String name) {
    checkPrefs(c);
    return prefs.getLong(name, -1);
  }

  public static void storeLong(Context c, String name, long aLong) {
    checkPrefs(c);
    prefs.edit().putLong(name, aLong).commit();
  }

    
    // ------------------------------------ PRIVATE FUNCTIONS ------------------------------- //
    private static void checkPrefs(Context c) {
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(c);
        }
    }

	/**
	 * Returns the same string whatever Context is passed.
	 */
	public static String getDebugMode(Context c) {
		return "live.";
	}



  public static void setStorageMode(Context c, boolean external) {
    checkPrefs(c);
    prefs.edit().putBoolean("STORAGE_EXTERNAL", external).commit();
  }

  public static boolean isStorageExternal(Context c) {
    checkPrefs(c);
    // The default is true, so storage counts as external until setStorageMode(c, false) has been
    // stored.
    return prefs.getBoolean("STORAGE_EXTERNAL", true);
  }

	public static String getBasePath(Context c, boolean slash) {
		String currentPath;

    if (isStorageExternal(c)) {
      // The external path ends in the package folder under Android/data, with a trailing "/" only
      // when slash is true.
      currentPath = slash ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/dk.teltatix.kalklandet/" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/dk.teltatix.kalklandet";
    } else {
			currentPath = slash ? c.getFilesDir().getPath() + File.separator : c.getFilesDir().getPath()+ File.separator;
		}

		return currentPath;
	}
    
}
