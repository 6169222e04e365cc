/*
 * Mirrors app preferences in static fields. loadPrefs reads most of them from the default
 * SharedPreferences, falling back to a value from app resources when a key is absent, and each
 * setter writes one key back. loadPrefs must run before the fields are read, since until then they
 * hold Java defaults: null, zero or false.
 */
package ca.pelriria.scpreader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ca.pelriria.scpreader.R;

//Handles the global instance variables for preferences
public class PrefsController {
	public static String lastVisited;
	public static int timesOpenedApp;
	public static String theme;
	public static String fontsize;
	public static String font;
	public static boolean autoMarkAsRead;
	public static boolean removedAds;
	public static String downloadLevels;
	public static boolean saveToSDCard;
	public static boolean promptDeletion;
	public static long lastListCacheUpdateCheck;
	
	
	public static void loadPrefs(Context _c) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_c);
		lastVisited = sharedPrefs.getString(_c.getString(R.string.pref_last_visited_key),
				_c.getString(R.string.pref_last_visited_default_value));
		timesOpenedApp = sharedPrefs.getInt(_c.getString(R.string.pref_times_opened_key),
				_c.getResources().getInteger(R.integer.pref_times_opened_default));
		theme = sharedPrefs.getString(_c.getString(R.string.pref_theme_key),
				_c.getString(R.string.pref_theme_dark));
		fontsize = sharedPrefs.getString(_c.getString(R.string.pref_font_size_key),
				_c.getString(R.string.pref_font_size_default));
		font = sharedPrefs.getString(_c.getString(R.string.pref_font_key),
				_c.getString(R.string.pref_font_default));
		autoMarkAsRead = sharedPrefs.getBoolean(_c.getString(R.string.pref_auto_mark_as_read_key),
				_c.getResources().getBoolean(R.bool.pref_auto_mark_as_read_default));
		removedAds = sharedPrefs.getBoolean(_c.getString(R.string.pref_removed_ads_key),
				_c.getResources().getBoolean(R.bool.pref_removed_ads_default));
		downloadLevels = sharedPrefs.getString(_c.getString(R.string.pref_download_levels_key),
				_c.getString(R.string.pref_download_levels_default));
		promptDeletion = sharedPrefs.getBoolean(_c.getString(R.string.pref_prompt_deletion_key),
				_c.getResources().getBoolean(R.bool.pref_prompt_deletion_default));
		//not backed by a preference; always false
		saveToSDCard = false;
		// The default comes from an integer resource that is widened to long when passed to
		// getLong.
		lastListCacheUpdateCheck = sharedPrefs.getLong(_c.getString(R.string.pref_last_list_cache_update_check),
				_c.getResources().getInteger(R.integer.pref_last_list_cache_update_check_default));
	}
	
	//Returns the value for theme. if it is null, will try prefs. if still null, default
	public static String getThemeNullSafe(Context _c) {
		// A cached theme is returned without touching storage. Otherwise a non-null Context
		// reloads every field, not just the theme. "Dark" is the last resort when there is no
		// Context or the theme is still null.
		if (theme != null)
			return theme;
		
		if (_c != null)
			loadPrefs(_c);
		
		if (theme != null)
			return theme;
		
		return "Dark";
	}
	
	public static void setTimesOpenedApp(Context _c, int newVal) {
		// apply updates the in-memory preferences at once and writes to disk in the background
		// without reporting failure. This setter leaves the timesOpenedApp field unchanged, so the
		// field keeps its old value until loadPrefs runs again.
		PreferenceManager.getDefaultSharedPreferences(_c)
				.edit()
				.putInt(_c.getString(R.string.pref_times_opened_key), newVal)
				.apply();
	}
	
	public static void setRemovedAds(Context _c, boolean newVal) {
		PreferenceManager.getDefaultSharedPreferences(_c)
				.edit()
				.putBoolean(_c.getString(R.string.pref_removed_ads_key), newVal)
				.apply();
		// Setting the field too lets code that reads it see the new value without another
		// loadPrefs.
		PrefsController.removedAds = newVal;
	}
	
	public static void setLastListCacheUpdateCheck(Context _c, long newVal) {
		PreferenceManager.getDefaultSharedPreferences(_c)
				.edit()
				.putLong(_c.getString(R.string.pref_last_list_cache_update_check), newVal)
				.apply();
		PrefsController.lastListCacheUpdateCheck = newVal;
	}
}
