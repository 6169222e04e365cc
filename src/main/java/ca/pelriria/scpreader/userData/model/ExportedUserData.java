/*
 * Holds one backup's contents: a schema version plus the favorites, read and theme-override
 * collections. ExportHelper builds it and writes and reads it whole with Gson.
 */
package ca.pelriria.scpreader.userData.model;

import java.util.HashSet;
import java.util.LinkedHashMap;

public class ExportedUserData {
	public final int schemaVersion;
	public final LinkedHashMap<String, FavoritedArticle> favorites;
	public final HashSet<String> read;
	public final HashSet<String> themeOverrides;
	
	/**
	 * the user data as written to and read from a backup
	 */
	public ExportedUserData(int schemaVersion, LinkedHashMap<String, FavoritedArticle> favorites,
							HashSet<String> read, HashSet<String> themeOverrides) {
		this.schemaVersion = schemaVersion;
		this.favorites = favorites;
		this.read = read;
		this.themeOverrides = themeOverrides;
	}
}
