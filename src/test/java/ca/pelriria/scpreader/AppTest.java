package ca.pelriria.scpreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;


import ca.pelriria.scpreader.scp.SCPListController;
import ca.pelriria.scpreader.userData.DownloadedListController;
import ca.pelriria.scpreader.userData.FavoritesListController;
import ca.pelriria.scpreader.userData.ReadListController;
import ca.pelriria.scpreader.userData.ThemeOverrideListController;
import ca.pelriria.scpreader.utils.PrefsController;
import ca.pelriria.scpreader.views.WikiPageActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared set-up for the app's tests: the app's static stores are emptied before each test, as in
 * a fresh process, and the app is started the way its launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;

    @Before
    public void freshProcess() {
        context = RuntimeEnvironment.getApplication();
        SCPListController.initialized = false;
        FavoritesListController.Favorites = null;
        DownloadedListController.Downloaded = null;
        ReadListController.Read = null;
        ThemeOverrideListController.overrides = null;
        PrefsController.theme = null;
        // No list-server check at start unless a test asks for one
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(context.getString(R.string.pref_last_list_cache_update_check), System.currentTimeMillis())
                .commit();
    }

    protected void pref(int key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Boolean) editor.putBoolean(context.getString(key), (Boolean) value);
        else editor.putString(context.getString(key), (String) value);
        editor.commit();
    }

    /** Saves a page where the app keeps offline copies. */
    protected void offlinePage(String path, String html) throws Exception {
        FileUtils.writeStringToFile(new File(context.getFilesDir(), "webcache/" + path + "/index.html"), html, StandardCharsets.UTF_8);
    }

    /** Starts the app from the launcher entry its manifest declares. */
    protected ActivityController<WikiPageActivity> launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch(launcher);
    }

    protected ActivityController<WikiPageActivity> launch(Intent intent) {
        return Robolectric.buildActivity(WikiPageActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }
}
