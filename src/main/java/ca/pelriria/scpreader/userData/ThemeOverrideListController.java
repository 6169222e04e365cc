/*
 * Records which pages override the global theme, as a static set of keys made of "/" plus the
 * relative path. init loads the set, the other methods change it in memory, and commit saves it as
 * JSON. init must run before the other methods. There is no legacy fallback here: a missing or
 * unreadable file just starts an empty set, and nothing is written until commit is called.
 */
package ca.pelriria.scpreader.userData;

import android.content.Context;
import android.util.Log;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.utils.IO;
import ca.pelriria.scpreader.utils.Tools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashSet;

//for the overriding theme setting on individual pages
public class ThemeOverrideListController {
	private ThemeOverrideListController() {}
	private static final String LOGTAG = "ThemeOverrideListController";

	public static HashSet<String> overrides;

	public static void init(Context _c) {
		String json;
		try {
			json = IO.fileToString(_c.getString(R.string.theme_overrides_filename), _c);
		}
		catch (IOException e) {
			Log.e(LOGTAG, "Failed to load theme override list. Initializing to empty.", e);
			overrides = new HashSet<>();
			return;
		}

		Gson gson = new Gson();
		overrides = gson.fromJson(json, new TypeToken<HashSet<String>>(){}.getType());
		if (overrides == null) {
			Log.e(LOGTAG, "Failed to deserialize theme override list. Initializing to empty.");
			overrides = new HashSet<>();
		}
	}

	/**
	 * A null relative path means the page is never treated as overridden, and add and remove
	 * ignore it the same way.
	 */
	public static boolean isOverridden(String url) {
		String path = Tools.getRelativeURLPath(url);
		if (path != null)
			return overrides.contains("/" + path);
		else
			return false;
	}

	public static void addToOverrides(String url) {
		String path = Tools.getRelativeURLPath(url);
		if (path != null)
			overrides.add("/" + path);
	}

	public static void removeFromOverrides(String url) {
		String path = Tools.getRelativeURLPath(url);
		if (path != null)
			overrides.remove("/" + path);
	}

	public static void commit(Context _c) {
		Gson gson = new Gson();
		String json = gson.toJson(overrides);
		try {
			IO.stringToFile(json, _c.getString(R.string.theme_overrides_filename), _c);
		}
		catch (IOException e) {
			Log.e(LOGTAG, "Failed to write theme override list to disk", e);
		}
	}
}
