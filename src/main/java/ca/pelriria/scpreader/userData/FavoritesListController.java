/*
 * Keeps favorites as a static, insertion-ordered map from a normalized key to FavoritedArticle.
 * init loads it, the other methods change it in memory, and commit saves it as JSON. Every lookup,
 * add and remove turns the URL into the key "/" plus Tools.getRelativeURLPath(url), and does
 * nothing, or returns false, when that path is null. init must run first, since the map stays null
 * until then. When the JSON file can't be read, init copies the legacy dictionary and commits at
 * once.
 */
package ca.pelriria.scpreader.userData;

import android.content.Context;
import android.util.Log;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.userData.model.FavoritedArticle;
import ca.pelriria.scpreader.utils.IO;
import ca.pelriria.scpreader.utils.Tools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FavoritesListController {
	private FavoritesListController() {}
	private static final String LOGTAG = "FavoritesListController";
	
	/**
	 * A LinkedHashMap keeps the order in which favorites were added, and Gson writes and reads
	 * entries in that order, so a saved list reloads in the same order.
	 */
	public static LinkedHashMap<String, FavoritedArticle> Favorites;
	
	public static void init(Context _c) {
		String json;
		try {
			json = IO.fileToString(_c.getString(R.string.favorites_file_name_v2), _c);
		}
		catch (IOException e) {
			Log.e(LOGTAG, "Failed to load Favorites list V2. Trying legacy list.", e);
			Favorites = new LinkedHashMap<>();
			// Legacy keys are copied as stored: utils/History already kept them as "/" plus the
			// relative path, the form used by the other methods.
			HashMap<String, String> oldFavorites = IO.readStringDictFromFile(_c.getString(R.string.favorites_file_name_legacy), _c);
			for (Map.Entry<String, String> set : oldFavorites.entrySet()) {
				if (set.getValue() == null)
					Favorites.put(set.getKey(), new FavoritedArticle(null, set.getKey()));
				else
					Favorites.put(set.getKey(), new FavoritedArticle(set.getValue(), set.getKey()));
			}
			commit(_c);
			return;
		}
		
		Gson gson = new Gson();
		Favorites = gson.fromJson(json, new TypeToken<LinkedHashMap<String, FavoritedArticle>>(){}.getType());
		if (Favorites == null) {
			Log.e(LOGTAG, "Failed to deserialize Favorites list. Initializing to empty.");
			Favorites = new LinkedHashMap<>();
		}
	}
	
	public static boolean IsInFavorites(String url) {
		String path = Tools.getRelativeURLPath(url);
		if (path != null)
			return Favorites.containsKey("/" + path);
		else
			return false;
	}
	
	public static void addToFavorites(String url, String title) {
		String path = Tools.getRelativeURLPath(url);
		if (path != null) {
			// A path "scp-173" becomes the key "/scp-173", which is also stored as the article's
			// URL. Adding an existing key replaces its article but keeps its place in the order.
			url = "/" + path;
			Favorites.put(url, new FavoritedArticle(title, url));
		}
	}
	
	public static void removeFromFavorites(String url) {
		String path = Tools.getRelativeURLPath(url);
		if (path != null)
			Favorites.remove("/" + path);
	}
	
	public static void commit(Context _c) {
		Gson gson = new Gson();
		String json = gson.toJson(Favorites);
		try {
			IO.stringToFile(json, _c.getString(R.string.favorites_file_name_v2), _c);
		}
		catch (IOException e) {
			Log.e(LOGTAG, "Failed to write Favorites list to disk", e);
		}
	}
}
