/*
 * Keeps the app's read, favorite and downloaded records in shared static collections, which must
 * be assigned before any method here runs. Read and favorite keys are normalised: everything up to
 * the first ".net/", ".com/" or a leading slash is cut off and a "/" is put back in front, so a
 * full address and a site-relative path give one key. Changes reach storage only through the
 * matching commit call, which rewrites the whole file through IO.
 */
package ca.pelriria.scpreader.utils;

import android.content.Context;

import ca.pelriria.scpreader.R;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class History {
    public static LinkedHashMap<String, String> Favorites, Downloaded;
    public static HashSet<String> Read;
    private static Pattern relativePathpattern = Pattern.compile("((.net/|.com/)|^/)(.+)$");

    private History() {
    }

    /**
     * Returns the path without a leading slash, unlike the keys the other methods store; null when
     * nothing matches.
     */
    public static String getRelativeURLPath(String url) {
        Matcher m = relativePathpattern.matcher(url);
        if (m.find()) {
            return m.group(3);
        }
        return null;
    }

    public static boolean IsRead(String url) {
        Matcher m = relativePathpattern.matcher(url);
        if (m.find()) {
            return Read.contains("/"+(m.group(3)));
        }
        return false;
    }

    public static void addToRead(String url) {
        Matcher m = relativePathpattern.matcher(url);
        if (m.find()) {
            Read.add("/"+(m.group(3)));
        }
    }
    public static void removeFromRead(String url) {
        Matcher m = relativePathpattern.matcher(url);
        if (m.find()) {
            Read.remove("/"+(m.group(3)));
        }
    }
    public static void commitRead(Context c){
        IO.writeStringSetToFile(Read, c.getString(R.string.read_file_name), c);
    }

    public static boolean IsInFavorites(String url) {
        Matcher m = relativePathpattern.matcher(url);
        if (m.find()) {
            return Favorites.containsKey("/"+(m.group(3)));
        }
        return false;
    }
    public static void addToFavorites(String url, String value) {
        Matcher m = relativePathpattern.matcher(url);
        if (m.find()) {
            Favorites.put("/"+(m.group(3)), value);
        }
    }
    public static void removeFromFavorites(String url) {
        Matcher m = relativePathpattern.matcher(url);
        if (m.find()) {
            Favorites.remove("/"+(m.group(3)));
        }
    }
    public static void commitFavorites(Context c ) {
        IO.writeStringDictToFile(Favorites, c.getString(R.string.favorites_file_name), c);
    }

    /**
     * Downloaded keys are the raw strings passed in, not normalised like Read and Favorites.
     */
    public static boolean IsInDownloaded(String url) {
        return Downloaded.containsKey(url);
    }
    public static void addToDownloaded(String url, String value) {
        Downloaded.put(url, value);
    }
    /**
     * Replaces the map rather than clearing it, so a reference taken earlier keeps the old
     * entries.
     */
    public static void clearDownloaded() {
        Downloaded = new LinkedHashMap<String, String>();
    }
    public static void removeFromDownloaded(String key) {
        Downloaded.remove(key);
    }
    public static void commitDownloaded(Context c ) {
        IO.writeStringDictToFile(Downloaded, c.getString(R.string.downloaded_file_name), c);
    }
}
