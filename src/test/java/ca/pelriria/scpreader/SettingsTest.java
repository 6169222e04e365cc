/*
 * Exercises PreferencesActivity opened from a running WikiPageActivity and checks the effects that
 * reach back to the main screen. These are the toolbar colours, the style injected into the
 * article HTML, the change log dialog, and the user data backup. The shared main controller lets a
 * test resume the main activity after a setting has changed. Preference changes act through work
 * on the main looper, so choose idles the looper after each change. Export and import are driven
 * by answering the activity's document picker request with a content URI that Robolectric's
 * content resolver maps to a local file.
 */
package ca.pelriria.scpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.util.Base64;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ca.pelriria.scpreader.userData.FavoritesListController;
import ca.pelriria.scpreader.userData.ReadListController;
import ca.pelriria.scpreader.userData.ThemeOverrideListController;
import ca.pelriria.scpreader.views.PreferencesActivity;
import ca.pelriria.scpreader.views.WikiPageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: theme and text options, change log, export and import. */
public class SettingsTest extends AppTest {
    /**
     * Controller of the main activity; openSettings launches it on first use, and tests that seed
     * preferences first assign it themselves.
     */
    private ActivityController<WikiPageActivity> main;

    private ActivityController<PreferencesActivity> openSettings() {
        if (main == null) main = launch();
        return openSettings(main);
    }

    private void choose(Activity settings, int key, String value) {
        ((ListPreference) preferences(settings).findPreference(context.getString(key))).setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int toolbarColor(Activity activity) {
        // The cast to ColorDrawable fails if the toolbar background is any other kind of drawable.
        return ((ColorDrawable) ((Toolbar) activity.findViewById(R.id.toolbar)).getBackground()).getColor();
    }

    @Test
    public void themeChangeRecreatesSettingsAndRecoloursTheMainScreen() throws Exception {
        ActivityController<PreferencesActivity> settings = openSettings();
        PreferencesActivity before = settings.get();
        assertEquals("Settings", ((Toolbar) before.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(ContextCompat.getColor(context, R.color.dark_theme_toolbar_background), toolbarColor(before));

        // Switching to Light recreates the settings activity, so settings.get() returns a new
        // instance, and the main activity picks up the theme only after it resumes.
        choose(before, R.string.pref_theme_key, "Light");

        assertNotSame(before, settings.get());
        assertEquals(ContextCompat.getColor(context, R.color.light_theme_toolbar_background), toolbarColor(settings.get()));
        main.resume();
        assertEquals(ContextCompat.getColor(context, R.color.light_theme_toolbar_background), toolbarColor(main.get()));
        assertEquals(R.drawable.icon_hamburger_light_theme,
                shadowOf(((Toolbar) main.get().findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId());
    }

    /** Under German, a locale that writes decimals with a comma. */
    @Test
    @Config(qualifiers = "de")
    public void fontSizeAndFontReachTheInjectedStyle() throws Exception {
        // The last visited page and its offline copy make the main activity load real HTML on
        // launch, which gives the before snapshot.
        pref(R.string.pref_last_visited_key, "https://scp-wiki.wikidot.com/scp-173");
        offlinePage("scp-173", "<html><body>Statue</body></html>");
        main = launch();
        String before = loadedHtml(main.get());
        ActivityController<PreferencesActivity> settings = openSettings();

        choose(settings.get(), R.string.pref_font_size_key, "150%");
        choose(settings.get(), R.string.pref_font_key, "serif");
        // Destroying settings and resuming the main activity makes it rebuild the page with the
        // new options.
        settings.pause().stop().destroy();
        main.resume();

        WebView webView = main.get().findViewById(R.id.webview);
        // Waits until the WebView receives data that differs from the snapshot, because the reload
        // finishes later.
        waitFor(() -> !shadowOf(webView).getLastLoadDataWithBaseURL().data.equals(before));
        String after = loadedHtml(main.get());
        // Even under German the sizes must be written with a point, as 1.00em and 1.50em, and a
        // font-family rule appears only once a font is chosen.
        assertTrue(before.contains("font-size: 1.00em") && !before.contains("font-family"));
        assertTrue(after.contains("font-size: 1.50em") && after.contains("font-family: serif"));
    }

    private static String changeLogShown() {
        WebView log = findView(latestDialog().getWindow().getDecorView(), WebView.class);
        // Returns the HTML last loaded into the newest dialog's WebView, or an empty string if
        // that dialog is not showing.
        return latestDialog().isShowing() ? shadowOf(log).getLastLoadDataWithBaseURL().data : "";
    }

    @Test
    public void changeLogInSettingsAndAfterAVersionChange() throws Exception {
        // A first launch at version 58 shows no change log, and the relaunch at 59 counts as a
        // version change and shows it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 58;
        main = launch();
        assertTrue(latestDialog() == null);
        main.pause().stop().destroy();

        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 59;
        main = launch();
        assertTrue(changeLogShown().contains("Export and import of user data in Settings."));
        latestDialog().dismiss();

        // The settings entry shows the same log on demand.
        clickPreference(openSettings().get(), R.string.view_changelog_token);
        assertTrue(changeLogShown().contains("Export and import of user data in Settings."));
    }

    /** Plays the document picker: the document chosen is this file. */
    private void answer(PreferencesActivity settings, File document) throws Exception {
        // Each test clicks the export or import preference first so that a picker request is
        // pending, and that request is answered with RESULT_OK and this URI. The looper is then
        // idled so the export or import runs.
        Uri uri = Uri.parse("content://documents/" + document.getName());
        shadowOf(context.getContentResolver()).registerOutputStreamSupplier(uri, () -> output(document));
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> input(document));
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stream suppliers cannot throw checked exceptions, so a failure to open the file is rethrown
     * unchecked.
     */
    private static OutputStream output(File file) {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Works like output but opens the file for reading.
     */
    private static InputStream input(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void exportThenImportRestoresUserDataAndRestarts() throws Exception {
        main = launch();
        FavoritesListController.addToFavorites("https://scp-wiki.wikidot.com/scp-173", "SCP-173 - The Sculpture");
        ReadListController.addToRead("https://scp-wiki.wikidot.com/scp-002");
        ThemeOverrideListController.addToOverrides("https://scp-wiki.wikidot.com/scp-005");
        PreferencesActivity settings = openSettings().get();
        // The backup file lives in the site root, outside the app's files directory.
        File backup = new File(site.getRoot(), "backup.txt");

        clickPreference(settings, R.string.pref_export_user_data);
        answer(settings, backup);
        assertEquals("Export successful", ShadowToast.getTextOfLatestToast());
        assertTrue(backup.length() > 0);

        // All three entries are removed before the import, so finding them afterwards shows that
        // the import restored them.
        FavoritesListController.removeFromFavorites("/scp-173");
        ReadListController.removeFromRead("/scp-002");
        ThemeOverrideListController.removeFromOverrides("/scp-005");
        clickPreference(settings, R.string.pref_import_user_data);
        answer(settings, backup);
        // The import reports success in a dialog, and confirming it restarts WikiPageActivity with
        // a cleared task. The restored read list is also written to read_v2.json.
        assertEquals("Import successful: Import successful. The app will now restart.", latestDialogText());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(WikiPageActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(FavoritesListController.IsInFavorites("/scp-173"));
        assertTrue(ReadListController.IsRead("/scp-002"));
        assertTrue(ThemeOverrideListController.isOverridden("/scp-005"));
        assertTrue(FileUtils.readFileToString(new File(context.getFilesDir(), "read_v2.json"), StandardCharsets.UTF_8).contains("/scp-002"));
    }

    @Test
    public void importOfACorruptedOrOtherVersionBackupShowsTheError() throws Exception {
        PreferencesActivity settings = openSettings().get();
        File corrupted = new File(site.getRoot(), "corrupted.txt");
        // A short text that the import cannot use brings up the generic import error.
        FileUtils.writeStringToFile(corrupted, "bm90IGEgYmFja3Vw", StandardCharsets.UTF_8);
        clickPreference(settings, R.string.pref_import_user_data);
        answer(settings, corrupted);
        assertTrue(latestDialogText(), latestDialogText().startsWith("Import error: Unable to import user data."));

        // This builds a valid deflated, Base64-encoded JSON backup with schemaVersion 2, and the
        // app rejects it with the version mismatch message.
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write("{\"schemaVersion\":2,\"favorites\":{},\"read\":[],\"themeOverrides\":[]}".getBytes(StandardCharsets.UTF_8));
        }
        File otherVersion = new File(site.getRoot(), "other.txt");
        FileUtils.writeStringToFile(otherVersion, Base64.encodeToString(deflated.toByteArray(), Base64.DEFAULT), StandardCharsets.UTF_8);
        clickPreference(settings, R.string.pref_import_user_data);
        answer(settings, otherVersion);
        assertEquals("Import error: Unable to import user data. The following error occurred:\n\n"
                + "The backup file is not compatible with this app version.", latestDialogText());
    }
}
