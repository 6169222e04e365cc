/*
 * Keeps the downloaded-article list as a static map from URL to DownloadedArticle. init loads it
 * from a JSON file, the other methods change it in memory, and only commit writes it back. init
 * must run before any other method, because the map field stays null until it does. If the JSON
 * file can't be read, init rebuilds the map from the legacy dictionary file and commits it at
 * once, so the next start reads the JSON file.
 */
package ca.pelriria.scpreader.userData;

import android.content.Context;
import android.util.Log;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.userData.model.DownloadedArticle;
import ca.pelriria.scpreader.utils.IO;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DownloadedListController {
	private DownloadedListController() {}
	private static final String LOGTAG = "DownloadedListController";
	
	/**
	 * Keys are the URL exactly as passed in, with no path normalization, so a lookup must use the
	 * same string form.
	 */
	public static HashMap<String, DownloadedArticle> Downloaded;
	
	public static void init(Context _c) {
		String json;
		try {
			json = IO.fileToString(_c.getString(R.string.downloaded_file_name_v2), _c);
		}
		catch (IOException e) {
			Log.e(LOGTAG, "Failed to load Downloaded list V2. Trying legacy list.", e);
			Downloaded = new HashMap<>();
			HashMap<String, String> oldDownloaded = IO.readStringDictFromFile(_c.getString(R.string.downloaded_file_name_legacy), _c);
			for (Map.Entry<String, String> set : oldDownloaded.entrySet()) {
				if (set.getValue() == null)
					Downloaded.put(set.getKey(), new DownloadedArticle(null, set.getKey()));
				else
					Downloaded.put(set.getKey(), new DownloadedArticle(set.getValue(), set.getKey()));
			}
			commit(_c);
			return;
		}
		
		Gson gson = new Gson();
		// Gson yields null for an empty file, and the check below turns that into an empty map.
		Downloaded = gson.fromJson(json, new TypeToken<HashMap<String, DownloadedArticle>>(){}.getType());
		if (Downloaded == null) {
			Log.e(LOGTAG, "Failed to deserialize Downloaded list. Initializing to empty.");
			Downloaded = new HashMap<>();
		}
	}
	
	public static boolean IsInDownloaded(String url) {
		return Downloaded.containsKey(url);
	}
	
	public static void addToDownloaded(String url, String title) {
		Downloaded.put(url, new DownloadedArticle(title, url));
	}
	
	public static void clearDownloaded() {
		// Replacing the map drops every entry in memory only; the file keeps the old list until
		// commit runs.
		Downloaded = new HashMap<>();
	}
	
	public static void removeFromDownloaded(String url) {
		Downloaded.remove(url);
	}
	
	public static void commit(Context _c) {
		Gson gson = new Gson();
		String json = gson.toJson(Downloaded);
		try {
			IO.stringToFile(json, _c.getString(R.string.downloaded_file_name_v2), _c);
		}
		catch (IOException e) {
			Log.e(LOGTAG, "Failed to write Downloaded list to disk", e);
		}
	}
}
