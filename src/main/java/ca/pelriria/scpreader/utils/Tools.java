package ca.pelriria.scpreader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import ca.pelriria.scpreader.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Tools {
    public static String lastVisited, theme, fontsize, font, scpListCacheVersion, downloadLevels;
    public static boolean autoMarkAsRead, removedAds, saveToSDCard, promptDeletion;
    /**
     * Matches three or four digits at the end of the string or of a line. For example, "/scp-173"
     * gives 173, "/scp-002" gives 2, and "/scp-002-j" does not match.
     */
    private static Pattern validScpURL = Pattern.compile("/scp-([0-9]{3,4})$", Pattern.MULTILINE);
    private static Pattern lastPath =  Pattern.compile("/([^/]+)$", Pattern.MULTILINE);
    private Tools() {

    }

    /**
     * Line breaks are dropped, and the caller must close the stream.
     */
    public static String readStreamAsString(InputStream stream) throws IOException{
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    public static Pattern getValidScpUrlPattern() {
        return validScpURL;
    }
    public static int getSCPIndexByUrl(String url) {
        Matcher m = validScpURL.matcher(url);
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        return 0;
    }

    /**
     * Loads every preference into the static fields. Each one falls back to its resource default.
     */
    public static void getSharedPrefs(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        lastVisited = prefs.getString(c.getString(R.string.pref_last_visited_key), c.getString(R.string.pref_last_visited_default_value));
        theme = prefs.getString(c.getString(R.string.pref_theme_key), c.getString(R.string.pref_theme_dark));
        fontsize = prefs.getString(c.getString(R.string.pref_font_size_key), c.getString(R.string.pref_font_size_default));
        font = prefs.getString(c.getString(R.string.pref_font_key), c.getString(R.string.pref_font_default));
        scpListCacheVersion = prefs.getString(c.getString(R.string.scp_list_cache_version_key), c.getString(R.string.scp_list_cache_version_default));
        autoMarkAsRead = prefs.getBoolean(c.getString(R.string.pref_auto_mark_as_read_key),c.getResources().getBoolean(R.bool.pref_auto_mark_as_read_default));
        removedAds = prefs.getBoolean(c.getString(R.string.pref_removed_ads_key),c.getResources().getBoolean(R.bool.pref_removed_ads_default));
        downloadLevels = prefs.getString(c.getString(R.string.pref_download_levels_key), c.getString(R.string.pref_download_levels_default));
        // This is always false and ignores any stored preference.
        saveToSDCard = false;
        promptDeletion = prefs.getBoolean(c.getString(R.string.pref_prompt_deletion_key),c.getResources().getBoolean(R.bool.pref_prompt_deletion_default));


    }

    /**
     * Returns the cached theme if there is one. Otherwise it loads the preferences once, and uses
     * "Dark" if the Context is null.
     */
    public static String getTheme(Context c) {
        if (theme != null)
            return theme;
        if (c != null)
            getSharedPrefs(c);
        return theme != null ? theme : "Dark";
    }
    /**
     * Returns the last path segment, so "a/b/c" gives "c". A trailing slash gives null.
     */
    public static String getLastURLPath(String url) {
        Matcher m = lastPath.matcher(url);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }
    public static int darkenColor(int color, float fraction)
    {
        float[] hsv = new float[3];

        Color.colorToHSV(color, hsv);
        // This scales brightness by (1 - fraction). For example, 0.25 keeps 75% of the HSV value,
        // while hue and saturation stay the same.
        hsv[2] *= (1 - fraction);
        return Color.HSVToColor(hsv);
    }
    /**
     * Removes every element matching each selector, with selectors applied in the order given.
     */
    public static void removeElements(Document page, String... cssSelectors) {
        for (String sel : cssSelectors) {
            for (Element el : page.select(sel)) {
                el.remove();
            }
        }
    }

}
