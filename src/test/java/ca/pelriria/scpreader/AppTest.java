package ca.pelriria.scpreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;


import ca.pelriria.scpreader.scp.SCPListController;
import ca.pelriria.scpreader.standin.StandInServer;
import ca.pelriria.scpreader.userData.DownloadedListController;
import ca.pelriria.scpreader.userData.FavoritesListController;
import ca.pelriria.scpreader.userData.ReadListController;
import ca.pelriria.scpreader.userData.ThemeOverrideListController;
import ca.pelriria.scpreader.utils.PrefsController;
import ca.pelriria.scpreader.views.ArticleFragment;
import ca.pelriria.scpreader.views.PreferencesActivity;
import ca.pelriria.scpreader.views.WikiPageActivity;
import ca.pelriria.scpreader.views.drawer.DrawerItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared set-up for the app's tests: the app's static stores are emptied before each test, as in
 * a fresh process, and the app is started the way its launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;
    private StandInServer server;

    /** The folder that the stand-in wiki and list server serve, filled by each test. */
    @Rule
    public TemporaryFolder site = new TemporaryFolder();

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

    @After
    public void stopServer() {
        if (server != null) server.close();
        server = null;
    }

    /** Starts the stand-in servers on this test's folder. */
    protected void serve() throws Exception {
        server = new StandInServer(site.getRoot());
    }

    /** Puts a file in the served folder, e.g. siteFile("scp-173/index.html", html). */
    protected void siteFile(String path, String content) throws Exception {
        FileUtils.writeStringToFile(new File(site.getRoot(), path), content, StandardCharsets.UTF_8);
    }

    protected void pref(int key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Integer) editor.putInt(context.getString(key), (Integer) value);
        else if (value instanceof Long) editor.putLong(context.getString(key), (Long) value);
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

    /** Taps the item with this id in the popup menu on screen. */
    protected static void clickPopupItem(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickRow(findList(popup.getContentView()), item -> ((android.view.MenuItem) item).getItemId() == id);
    }

    private static ListView findList(View view) {
        return findView(view, ListView.class);
    }

    /** The first view of this type in a view tree, or null. */
    protected static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The HTML that the article on top has handed to its WebView, once it has. */
    protected static String loadedHtml(WikiPageActivity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webview);
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    protected static String topArticleUrl(WikiPageActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ArticleFragment) activity.getTopFragment()).currentURL.toString();
    }

    /** The adapter of a list on screen, once its background task has set it. */
    protected static ListAdapter listAdapter(WikiPageActivity activity, int listId) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(listId);
        waitFor(() -> list.getAdapter() != null);
        return list.getAdapter();
    }

    /** Does the host's part for a download the app asked for: starts the service with its intent. */
    protected ServiceController<BulkDLService> startRequestedDownload() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) throw new AssertionError("no download was started");
        return Robolectric.buildService(BulkDLService.class, intent).create().startCommand(0, 1);
    }

    /** The download notification's title once the service has finished, e.g. "Downloaded 2/14 articles (0.01MB)". */
    protected String awaitDownloadEnd() throws InterruptedException {
        waitFor(() -> downloadTitle().startsWith("Downloaded"));
        return downloadTitle();
    }

    protected Notification downloadNotification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("persistent_notif", 1);
    }

    private String downloadTitle() {
        Notification notification = downloadNotification();
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    protected void allowNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Opens Settings from the drawer and does the host's part: starts the screen the app asked for. */
    protected static ActivityController<PreferencesActivity> openSettings(ActivityController<WikiPageActivity> main) {
        clickDrawer(main.get(), "Settings");
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        return Robolectric.buildActivity(PreferencesActivity.class, settings).setup();
    }

    protected static PreferenceFragment preferences(Activity settings) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.prefs_activity);
    }

    /** Taps the settings row of this preference key. */
    protected void clickPreference(Activity settings, int key) {
        Object preference = preferences(settings).findPreference(context.getString(key));
        clickRow(preferences(settings).getView().findViewById(android.R.id.list), item -> item == preference);
    }

    /** Taps the drawer item with this name. */
    protected static void clickDrawer(WikiPageActivity activity, String name) {
        clickRow(activity.findViewById(R.id.navList), item -> ((DrawerItem) item).name.equals(name));
    }

    /** Taps the first row of a list whose item matches. */
    protected static void clickRow(ListView list, java.util.function.Predicate<Object> matches) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (matches.test(adapter.getItem(i))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    /** Taps a button of the dialog on top, e.g. DialogInterface.BUTTON_POSITIVE. */
    protected static void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The title and message of the dialog on top, e.g. "Update failed: ...". */
    protected static String latestDialogText() {
        Dialog dialog = latestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText() + ": ") + (message == null ? "" : message.getText());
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
