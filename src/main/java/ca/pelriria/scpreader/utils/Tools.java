/*
 * Gathers shared helpers: user preferences cached in public static fields, URL parsing for SCP
 * numbers and last path segments, Roman numerals, color darkening, HTML element removal and an app
 * restart. getSharedPrefs fills the preference fields from the default SharedPreferences with
 * resource defaults, and getTheme loads them on first use when the theme is still unset.
 */
package ca.pelriria.scpreader.utils;

import android.content.Context;
import android.content.Intent;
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
     * Matches a URL ending in "/scp-" followed by three or four digits; MULTILINE lets $ also
     * match before a line break.
     */
    private static Pattern validScpURL = Pattern.compile("/scp-([0-9]{3,4})$", Pattern.MULTILINE);
    private static Pattern lastPath =  Pattern.compile("/([^/]+)$", Pattern.MULTILINE);
    private Tools() {

    }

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
    /**
     * Gives the number with leading zeros dropped: "/scp-002" gives 2 and "/scp-173" gives 173,
     * while "/scp-49" or "/scp-12345" fail the digit count and give 0.
     */
    public static int getSCPIndexByUrl(String url) {
        Matcher m = validScpURL.matcher(url);
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        return 0;
    }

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
        // This field is not read from preferences; it is always set to false here.
        saveToSDCard = false;
        promptDeletion = prefs.getBoolean(c.getString(R.string.pref_prompt_deletion_key),c.getResources().getBoolean(R.bool.pref_prompt_deletion_default));


    }

    public static String getTheme(Context c) {
        if (theme != null)
            return theme;
        if (c != null)
            getSharedPrefs(c);
        // Without a context, or if loading still leaves the theme unset, the result is "Dark".
        return theme != null ? theme : "Dark";
    }
    /**
     * Returns the text after the last slash: "a/b/scp-173" gives "scp-173"; a URL ending in a
     * slash or having no slash gives null.
     */
    public static String getLastURLPath(String url) {
        Matcher m = lastPath.matcher(url);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }
    public static String getRelativeURLPath(String url) {
        return History.getRelativeURLPath(url);
    }

    /**
     * Writes 1 to 3999 in Roman numerals: 1 gives "I", 4 "IV", 9 "IX".
     */
    public static String toRomanNumeral(int number) {
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] numerals = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder sb = new StringBuilder();
        // Greedy from the largest value: 1994 takes M (994 left), CM (94), XC (4), IV, giving
        // "MCMXCIV". Zero or a negative number gives an empty string, and 4000 gives "MMMM".
        for (int i = 0; i < values.length; i++) {
            for (; number >= values[i]; number -= values[i]) {
                sb.append(numerals[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Starts the app's launcher screen afresh, closing the screens above it, so that they show
     * data that changed underneath them.
     */
    public static void restartApp(Context c) {
        Intent intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // CLEAR_TASK only takes effect together with NEW_TASK, and NEW_TASK also lets a
        // non-activity context start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        c.startActivity(intent);
    }

    public static int darkenColor(int color, float fraction)
    {
        float[] hsv = new float[3];

        Color.colorToHSV(color, hsv);
        // Scales only the HSV value (brightness): fraction 0.25 turns value 0.8 into 0.6, and
        // fraction 1 gives black. Alpha is not carried over, so the result is opaque.
        hsv[2] *= (1 - fraction);
        return Color.HSVToColor(hsv);
    }
    public static void removeElements(Document page, String... cssSelectors) {
        for (String sel : cssSelectors) {
            // Each selector runs against the page as it stands after the earlier removals, and
            // every match is detached from the tree.
            for (Element el : page.select(sel)) {
                el.remove();
            }
        }
    }

}
