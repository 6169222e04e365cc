/*
 * Tracks read articles as a static set, loaded from JSON by init, changed in memory and saved by
 * commit. Lookups and edits use keys of the form "/" plus the relative URL path. init must run
 * before the other methods. If the JSON file can't be read, init takes the legacy set file as it
 * is and commits it straight away, so the next start loads the JSON file.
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

public class ReadListController {
	private ReadListController() {}
	private static final String LOGTAG = "ReadListController";
	
	public static HashSet<String> Read;
	
	public static void init(Context _c) {
		String json;
		try {
			json = IO.fileToString(_c.getString(R.string.read_file_name_v2), _c);
		}
		catch (IOException e) {
			Log.e(LOGTAG, "Failed to load Read list V2. Trying legacy list.", e);
			Read = IO.readStringSetFromFile(_c.getString(R.string.read_file_name_legacy), _c);
			commit(_c);
			return;
		}

		Gson gson = new Gson();
		Read = gson.fromJson(json, new TypeToken<HashSet<String>>(){}.getType());
		if (Read == null) {
			Log.e(LOGTAG, "Failed to deserialize Read list. Initializing to empty.");
			Read = new HashSet<>();
		}
	}
	
	/**
	 * A URL whose relative path comes back null always counts as unread, and the add and remove
	 * methods ignore it in the same way.
	 */
	public static boolean IsRead(String url) {
		String path = Tools.getRelativeURLPath(url);
		if (path != null)
			return Read.contains("/" + path);
		else
			return false;
	}
	
	public static void addToRead(String url) {
		String path = Tools.getRelativeURLPath(url);
		if (path != null)
			Read.add("/" + path);
	}
	
	public static void removeFromRead(String url) {
		String path = Tools.getRelativeURLPath(url);
		if (path != null)
			Read.remove("/" + path);
	}
	
	public static void commit(Context _c) {
		Gson gson = new Gson();
		String json = gson.toJson(Read);
		try {
			IO.stringToFile(json, _c.getString(R.string.read_file_name_v2), _c);
		}
		catch (IOException e) {
			Log.e(LOGTAG, "Failed to write Read list to disk", e);
		}
	}
}
