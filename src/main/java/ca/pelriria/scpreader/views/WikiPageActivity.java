/*
 * Hosts the main reading screen: a toolbar, a navigation drawer and one swappable content area
 * that shows article, listing, favorites, downloaded or other-page fragments. onCreate loads
 * preferences and the shared static list controllers, builds the drawer from the SCP list, shows
 * banner ads unless ad removal was bought, and opens the first article. RefreshButtonsStatus
 * decides which toolbar buttons are visible from the topmost visible fragment and runs on every
 * back stack change. The button icons follow the theme that ApplyTheme re-applies on resume. Bulk
 * downloads pass a notification permission check and an optional confirmation before going to a
 * background service, and an in-app billing connection tracks the single ad removal purchase.
 */
package ca.pelriria.scpreader.views;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ca.pelriria.scpreader.BulkDLService;
import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.scp.SCP;
import ca.pelriria.scpreader.scp.SCPListController;
import ca.pelriria.scpreader.userData.DownloadedListController;
import ca.pelriria.scpreader.userData.FavoritesListController;
import ca.pelriria.scpreader.userData.ReadListController;
import ca.pelriria.scpreader.userData.ThemeOverrideListController;
import ca.pelriria.scpreader.utils.ListSortType;
import ca.pelriria.scpreader.utils.PrefsController;
import ca.pelriria.scpreader.utils.Tools;
import ca.pelriria.scpreader.views.drawer.DividerDrawerItem;
import ca.pelriria.scpreader.views.drawer.DrawerItem;
import ca.pelriria.scpreader.views.drawer.DrawerListAdapter;
import ca.pelriria.scpreader.views.drawer.ScpSeriesDrawerItem;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.cketti.library.changelog.ChangeLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class WikiPageActivity extends AppCompatActivity {
    ListView drawerListView;
    RelativeLayout drawerPane;
    private DrawerLayout drawerLayout;
    Toolbar toolbar;
    /**
     * Drawer entries in display order; a click at position i runs the action of entry i. onCreate
     * replaces this with the result of getDrawerItems, and ApplyTheme reuses it when it builds a
     * fresh adapter.
     */
    ArrayList<DrawerItem> drawerItems = new ArrayList<>();
    AdView bottomAdView;

    /**
     * Set in setupBilling and reset to null when setup fails or the service disconnects; onResume,
     * onDestroy and the acknowledgement step test it for null before use.
     */
    BillingClient billingClient;
    /**
     * Details of the ad removal item, filled by getSkuDetails once billing connects; buyAdRemoval
     * hands it to the purchase flow.
     */
    SkuDetails adRemovalSku;

    private static final String LOGTAG = "WikiPageActivity";

    View mainContentContainer;
    View mainContentView;
    FirebaseAnalytics firebaseClient;
    /**
     * Theme name last applied by ApplyTheme, compared on each resume to skip restyling when the
     * preference has not changed.
     */
    String currentTheme;
    /**
     * True until ApplyTheme has run once. It forces the first application even though currentTheme
     * already equals the stored theme, and it leaves the toolbar icons alone on that run because
     * onCreateOptionsMenu sets them.
     */
    boolean firstThemeApplication = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wiki_page_activity);
        // Billing starts connecting first; its callbacks arrive asynchronously later, so none of
        // the following steps depend on it.
        setupBilling();
        mainContentContainer = findViewById(R.id.main_relative_container);
        mainContentView = findViewById(R.id.mainContent);

        // Both SCPListController and DownloadedListController should
        // initialize before ApplyTheme() is the called
        PrefsController.loadPrefs(this);

        // Each static list controller is initialized only once per process; a later recreation of
        // the activity finds it non-null and keeps the data already loaded.
        if (FavoritesListController.Favorites == null) {
            FavoritesListController.init(this);
        }

        if (DownloadedListController.Downloaded == null) {
            DownloadedListController.init(this);
        }

        if (ReadListController.Read == null) {
            ReadListController.init(this);
        }

        if (ThemeOverrideListController.overrides == null) {
            ThemeOverrideListController.init(this);
        }

        // A failure to load the list is reported with a dialog instead of ending the activity, and
        // startup carries on.
        try {
            initSCPList();
        } catch (Exception e) {
            Log.e(LOGTAG, "Unable to load SCP List", e);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("SCP list file has become corrupted. Please restart the app, or clear app data. If the issue persists, please reinstall the app.");
            alertDialog.setNeutralButton("OK", (dialog, which) -> {});
            alertDialog.show();
        }

        // Recorded before ApplyTheme first runs in onResume, so later resumes can tell whether the
        // theme preference changed.
        currentTheme = PrefsController.getThemeNullSafe(this);

        // The Remove ads entry is only added while ad removal has not been bought.
        drawerItems = getDrawerItems(SCPListController.list(), !PrefsController.removedAds);

        drawerLayout = findViewById(R.id.drawerLayout);
        drawerPane = findViewById(R.id.drawerPane);
        drawerListView = findViewById(R.id.navList);
        drawerListView.setDividerHeight(0);

        DrawerListAdapter adapter = new DrawerListAdapter(this, drawerItems);

        drawerListView.setAdapter(adapter);
        // Click positions map one-to-one onto drawerItems; see selectItemFromDrawer.
        drawerListView.setOnItemClickListener((parent, view, position, id) -> selectItemFromDrawer(position));


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        // Tapping the toolbar shows the full title in a long toast, since a long title may not fit
        // in the bar.
        toolbar.setOnClickListener(v -> {
            Toast.makeText(this, toolbar.getTitle(), Toast.LENGTH_LONG).show();
        });

        // Keeps the toolbar buttons in step with whichever fragment is on top after each push or
        // pop.
        getSupportFragmentManager().addOnBackStackChangedListener(this::RefreshButtonsStatus);

        MobileAds.initialize(this);
        bottomAdView = findViewById(R.id.bottom_ad);
        firebaseClient = FirebaseAnalytics.getInstance(this);

        // The Premium user property records the purchase state for analytics; the banner ad is
        // only requested when ads are not removed.
        if (PrefsController.removedAds) {
            bottomAdView.setVisibility(View.GONE);
            firebaseClient.setUserProperty("Premium", "true");
        }
        else {
            firebaseClient.setUserProperty("Premium", "false");
            // Request Bottom ad
            AdRequest adRequest = new AdRequest.Builder().build();
            bottomAdView.loadAd(adRequest);
        }

        // Only on a fresh start; after a recreation the fragment manager restores the earlier
        // fragments itself. commitNow adds the fragment synchronously, and because there is no
        // back stack entry it stays as the bottom page.
        if (savedInstanceState == null) {
            Uri launchedParsedUri = getIntent().getData();

            // Load the URL the app was launched with
            Fragment startingFragment = new ArticleFragment();
            Bundle args = new Bundle();
            // A link the app was opened with wins over the last visited page; for example, a VIEW
            // intent carrying a wiki URL opens that page instead of resuming where the reader left
            // off.
            args.putString("initial_url", launchedParsedUri != null ? launchedParsedUri.toString() : PrefsController.lastVisited);
            startingFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, startingFragment).commitNow();
        }

        // The open counter below only advances on runs that are neither the first ever nor the
        // first after an update.
        ChangeLog cl = new ChangeLog(this);
        if (cl.isFirstRunEver()) {
            // dun show dialog upon first ever run
            cl.skipLogDialog();
        }
        else if (cl.isFirstRun()) {
            cl.getLogDialog().show();
        }
        else {
            // Worked example: opens 10, 25, 50 and 100 show the ad removal prompt while ads are
            // on. Open 65 fails that test (65 % 50 == 15) but gives 65 > 15 and (65 - 15) % 50 ==
            // 0, so it asks for a review, as do 115 and 165. With ads removed, open 50 gives (50 -
            // 15) % 50 == 35 and shows nothing.
            int timesOpenedApp = PrefsController.timesOpenedApp;
            timesOpenedApp++;
            PrefsController.setTimesOpenedApp(this, timesOpenedApp);

            // Ask for ad removal at the 10th and 25th open and every 50 opens, unless already bought;
            // otherwise ask for a review every 50 opens starting at the 65th
            if ((timesOpenedApp == 10 || timesOpenedApp == 25 || timesOpenedApp % 50 == 0) && !PrefsController.removedAds) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please support the development of SCP Reader by buying ad removal!");
                builder.setPositiveButton("OK", (dialog, id) -> {
                    buyAdRemoval();
                });
                builder.setNegativeButton("Not now", (dialog, id) -> dialog.cancel());
                builder.show();

                // Logged each time the prompt is shown, whether or not the user accepts.
                firebaseClient.logEvent("iap_ad_triggered", null);
            }
            else if (timesOpenedApp > 15 && (timesOpenedApp - 15) % 50 == 0) {
                ReviewManager manager = ReviewManagerFactory.create(this);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                // The review flow only launches if the request succeeds; a failed request is
                // dropped silently, while the analytics event below is logged either way.
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We got the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        manager.launchReviewFlow(this, reviewInfo);
                    }
                });
                firebaseClient.logEvent("rateme_triggered", null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from Settings with a new theme restyles the screen;
        // an unchanged theme returns early inside ApplyTheme.
        ApplyTheme();
        if (bottomAdView != null)
            bottomAdView.resume();

        // Re-checks owned in-app items on each resume while ads are still on; the shared listener
        // routes the results to handlePurchaseResponse.
        if (billingClient != null && !PrefsController.removedAds) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
        }
    }

    @Override
    public void onPause() {
        // The banner is paused before the superclass call here and resumed after it in onResume.
        if (bottomAdView != null)
            bottomAdView.pause();
        super.onPause();
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        // Frees the ad view and closes the billing connection; billingClient may already be null
        // if setup failed or the service disconnected.
        if (bottomAdView != null)
            bottomAdView.destroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    private void ApplyTheme()
    {
        String theme;

        // The stored theme name is compared with currentTheme to skip all work when nothing
        // changed, except on the very first call.
        theme = PrefsController.getThemeNullSafe(this);

        if (currentTheme.equals(theme) && !firstThemeApplication)
            return;

        int template_theme, menuTheme;
        int background, ui_text, toolbar_background, drawer_list_background;
        int icon_mark_read, icon_next_page, icon_hamburger, icon_download, icon_sort, icon_more, icon_delete;

        // Dark and OLED share the dark base style, popup style and icons; every other theme,
        // manila included, takes the light base.
        if (theme.equals(getString(R.string.pref_theme_dark)) || theme.equals(getString(R.string.pref_theme_oled))) {
            template_theme = R.style.DarkTheme;
            menuTheme = R.style.PopupMenuBlack;

            background = R.color.dark_theme_content_background;
            drawer_list_background = R.color.dark_theme_drawer_background;
            toolbar_background = R.color.dark_theme_toolbar_background;
            ui_text = R.color.dark_theme_ui_text;

            icon_next_page = R.drawable.icon_next_dark_theme;
            icon_mark_read = R.drawable.icon_mark_read_dark_theme;
            icon_hamburger = R.drawable.icon_hamburger_dark_theme;
            icon_download = R.drawable.icon_download_dark_theme;
            icon_sort = R.drawable.icon_sort_dark_theme_36;
            icon_more = R.drawable.icon_more_dark_theme_24dp;
            icon_delete = R.drawable.icon_delete_all_dark_theme;
        }

        // default is light theme
        else {
            template_theme = R.style.AppTheme;
            background = R.color.light_theme_content_background;
            drawer_list_background = R.color.light_theme_drawer_background;
            ui_text = R.color.light_theme_ui_text;
            toolbar_background = R.color.light_theme_toolbar_background;
            menuTheme = R.style.PopupMenu;

            icon_next_page = R.drawable.icon_next;
            icon_mark_read = R.drawable.icon_mark_read_light_theme;
            icon_hamburger = R.drawable.icon_hamburger_light_theme;
            icon_download = R.drawable.icon_download_light_theme;
            icon_sort = R.drawable.icon_sort_light_theme_36;
            icon_more = R.drawable.icon_more_light_theme_24dp;
            icon_delete = R.drawable.icon_delete_all_light_theme;
        }

        // A second pass overrides only the three background colors, so OLED and manila keep their
        // base theme's text color and icons.
        if (theme.equals(getString(R.string.pref_theme_oled))) {
            background = R.color.oled_theme_content_background;
            drawer_list_background = R.color.oled_theme_drawer_background;
            toolbar_background = R.color.oled_theme_toolbar_background;
        }
        else if (theme.equals(getString(R.string.pref_theme_manila))) {
            background = R.color.manila_theme_content_background;
            drawer_list_background = R.color.manila_theme_drawer_background;
            toolbar_background = R.color.manila_theme_toolbar_background;
        }

        // setTheme affects views inflated from now on; the existing views get their colors set
        // explicitly below.
        setTheme(template_theme);

        mainContentContainer.setBackgroundColor(ContextCompat.getColor(this, background));
        mainContentView.setBackgroundColor(ContextCompat.getColor(this, background));
        drawerListView.setBackgroundColor(ContextCompat.getColor(this, drawer_list_background));
        // A fresh adapter makes the drawer rows be built again after the new theme is set.
        drawerListView.setAdapter(new DrawerListAdapter(WikiPageActivity.this, drawerItems));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, toolbar_background));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, ui_text));
        toolbar.setNavigationIcon(icon_hamburger);
        toolbar.setPopupTheme(menuTheme);
        bottomAdView.setBackgroundColor(ContextCompat.getColor(this, background));

        Window window = getWindow();
        // The status bar takes the toolbar color passed through Tools.darkenColor with factor 0.9
        // × 0.3 = 0.27.
        window.setStatusBarColor(Tools.darkenColor(ContextCompat.getColor(this, toolbar_background), .9f * 0.3f));

        // Only manila tints the navigation bar with its toolbar color; every other theme uses
        // black.
        if (theme.equals(getString(R.string.pref_theme_manila))) {
            window.setNavigationBarColor(ContextCompat.getColor(this, toolbar_background));
        } else {
            window.setNavigationBarColor(Color.BLACK);
        }

        // On later applications the icons are swapped here and button visibility is recomputed; on
        // the first application the icons come from onCreateOptionsMenu.
        if (!firstThemeApplication) {
            toolbar.getMenu().findItem(R.id.next_article_button).setIcon(icon_next_page);
            toolbar.getMenu().findItem(R.id.mark_read_button_toolbar).setIcon(icon_mark_read);
            toolbar.getMenu().findItem(R.id.bulk_dl_button).setIcon(icon_download);
            toolbar.getMenu().findItem(R.id.sort_button_toolbar).setIcon(icon_sort);
            toolbar.getMenu().findItem(R.id.more_button).setIcon(icon_more);
            toolbar.getMenu().findItem(R.id.delete_all_button_toolbar).setIcon(icon_delete);

            RefreshButtonsStatus();
        }

        // Updated last, so a call that returns early never changes these two fields.
        currentTheme = theme;
        firstThemeApplication = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Anything but a key press goes straight to the default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first removes the topmost visible fragment, then still falls through to the
                // default back handling below.
                Fragment currentFragment = getTopFragment();

                if (currentFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                }

                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the last visible fragment in the activity, or null if none is visible.
     */
    public Fragment getTopFragment() {
        List<Fragment> fragments;
        Fragment currentFragment = null;

        fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            // Walks the fragments in the manager's order and keeps the last visible one, so when
            // several are visible the later one wins; the result is null when none is visible.
            for (Fragment f : fragments) {
                // A NullPointerException from one fragment skips only that fragment, and the scan
                // goes on.
                try {
                    if (f.isVisible()) {
                        currentFragment = f;
                    }
                }
                catch (NullPointerException ignored) {
                    // Skip fragments that fail the visibility check
                }
            }
        }
        return currentFragment;
    }

    /**
     * Request code that ties requestPermissions in requestBulkDownload to the matching case in
     * onRequestPermissionsResult.
     */
    public static final int POST_NOTIFICATION_REQUEST_CODE = 0;
    /**
     * Pending download list, held across the permission and confirmation dialogs.
     * requestBulkDownload sets it, and startBulkDownload clears it once the list is handed to the
     * service.
     */
    List<String> relativeUrlsToDownload;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Menu functions
    ///////////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates every toolbar button; RefreshButtonsStatus at the end decides which ones show.
        inflater.inflate(R.menu.top_toolbar, menu);

        MenuItem nextPage, markAsRead, more, bulkDL, sort, delete_all_downloaded;
        nextPage = menu.findItem(R.id.next_article_button);
        markAsRead = menu.findItem(R.id.mark_read_button_toolbar);
        more = menu.findItem(R.id.more_button);
        bulkDL = menu.findItem(R.id.bulk_dl_button);
        sort = menu.findItem(R.id.sort_button_toolbar);
        delete_all_downloaded = menu.findItem(R.id.delete_all_button_toolbar);

        String theme;

        theme = PrefsController.theme;

        // Same dark/OLED versus other split as ApplyTheme, giving the icons their first theme.
        if (theme.equals(getString(R.string.pref_theme_dark)) || theme.equals(getString(R.string.pref_theme_oled))) {
            nextPage.setIcon(R.drawable.icon_next_dark_theme);
            markAsRead.setIcon(R.drawable.icon_mark_read_dark_theme);
            more.setIcon(R.drawable.icon_more_dark_theme_24dp);
            bulkDL.setIcon(R.drawable.icon_download_dark_theme);
            sort.setIcon(R.drawable.icon_sort_dark_theme_36);
            delete_all_downloaded.setIcon(R.drawable.icon_delete_all_dark_theme);
        } else {
            nextPage.setIcon(R.drawable.icon_next);
            markAsRead.setIcon(R.drawable.icon_mark_read_light_theme);
            more.setIcon(R.drawable.icon_more_light_theme_24dp);
            bulkDL.setIcon(R.drawable.icon_download_light_theme);
            sort.setIcon(R.drawable.icon_sort_light_theme_36);
            delete_all_downloaded.setIcon(R.drawable.icon_delete_all_light_theme);
        }

        // Visibility can only be set once the menu exists, so the refresh runs here as well as on
        // back stack changes.
        RefreshButtonsStatus();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        // Next article is shown only on numbered article pages (see RefreshButtonsStatus), so the
        // top fragment is expected to be an ArticleFragment here.
        if (id == R.id.next_article_button) {

            Fragment topFragment = getTopFragment();
            ArticleFragment articleFragment = (ArticleFragment) topFragment;
            String currentURL = articleFragment.currentURL.toString();

            // With auto mark as read on, the page being left is stored as read and committed
            // before moving on.
            if (PrefsController.autoMarkAsRead) {
                ReadListController.addToRead(currentURL);
                ReadListController.commit(this);
            }

            // Takes the entry after the current URL in the SCP list; it loads into the same
            // fragment, so no back stack entry is added.
            SCP nextSCP = SCPListController.getNextScpByUrl(currentURL);
            String nextArticle = nextSCP.fullURL;

            articleFragment.load(Uri.parse(nextArticle));
            return true;

        } else if (id == R.id.mark_read_button_toolbar) {
            String URLToMark;
            Fragment topFragment;
            ArticleFragment articleFragment;

            topFragment = getTopFragment();
            articleFragment = (ArticleFragment) topFragment;
            URLToMark = articleFragment.currentURL.toString();

            // Adds the current page to the read list and persists it at once.
            ReadListController.addToRead(URLToMark);
            ReadListController.commit(this);
            Toast.makeText(this, "Marked as read", Toast.LENGTH_SHORT).show();

            return true;
        } else if (id == R.id.bulk_dl_button) {
            // The bulk download button shows only over a ListingFragment, whose current list
            // supplies the URLs.
            ListingFragment topFragment = (ListingFragment) getTopFragment();

            // A listing whose list has not loaded yet gets a toast instead of a download.
            if (topFragment.SCPlist == null) {
                Toast.makeText(this, "Error starting download. Please try again.", Toast.LENGTH_SHORT).show();
                return true;
            }

            List<String> relativeURLs = new ArrayList<>();
            // Tools.getRelativeURLPath reduces each full URL to its relative path, the form the
            // download service receives.
            for (SCP scp : topFragment.SCPlist) {
                relativeURLs.add(Tools.getRelativeURLPath(scp.fullURL));
            }

            this.requestBulkDownload(relativeURLs);

            return true;

        } else if (id == R.id.sort_button_toolbar) {
            // Captured now, so the chosen order applies to the listing that was on top when the
            // button was tapped.
            ListingFragment topFragment = (ListingFragment) getTopFragment();
            PopupMenu popup = new PopupMenu(this, findViewById(R.id.sort_button_toolbar));
            popup.inflate(R.menu.sort_menu);
            popup.show();

            // The numerical, rating and unread-first choices map to the three ListSortType values;
            // any other item is consumed without effect.
            popup.setOnMenuItemClickListener(menuItem -> {
                int menuItemId = menuItem.getItemId();
                if (menuItemId == R.id.sort_selection_numerical) {
                    topFragment.ReorderList(ListSortType.SEQUENTIAL);
                    return true;
                } else if (menuItemId == R.id.sort_selection_rating) {
                    topFragment.ReorderList(ListSortType.RATING);
                    return true;
                } else if (menuItemId == R.id.sort_selection_unread) {
                    topFragment.ReorderList(ListSortType.UNREAD_FIRST);
                    return true;
                }
                return true;
            });
            return true;

        } else if (id == R.id.more_button) {
            final String articleURL;
            final Uri browserURL;
            final String commentsURL;
            final Uri commentsBrowserURL;
            final String title;
            final ArticleFragment topFragment;
            // Captured in a final local, so the popup listener below acts on this page even if
            // another fragment comes on top before an item is picked.
            topFragment = (ArticleFragment) getTopFragment();

            if (topFragment == null) {
                Log.e(LOGTAG, "More button was pressed but articleFragment is null");
                return true;
            }

            articleURL = topFragment.currentURL.toString();
            commentsURL = topFragment.commentsURL;

            // Replace "www.scp-wiki.net" with "scp-wiki.wikidot.com"
            browserURL = Uri.parse(articleURL.replace("www.scp-wiki.net", "scp-wiki.wikidot.com"));
            // Each browser link swaps the old host for the wikidot host; a null comments URL stays
            // null instead of being parsed.
            commentsBrowserURL = (commentsURL == null) ? null : Uri.parse(commentsURL.replace("www.scp-wiki.net", "scp-wiki.wikidot.com"));
            // Resolved before the menu opens because adding to favorites stores this title along
            // with the URL.
            title = getTitleFromArticle(topFragment);


            PopupMenu popup = new PopupMenu(this, findViewById(R.id.more_button));
            popup.inflate(R.menu.more_menu);

            // Each toggle item gets its removal label when the page is already in that list, so
            // the menu offers the opposite of the current state.
            if (ReadListController.IsRead(articleURL)) {
                MenuItem toggle_read = popup.getMenu().findItem(R.id.moremenu_toggle_read);
                toggle_read.setTitle(getString(R.string.moremenu_remove_read));
            }

            if (FavoritesListController.IsInFavorites(articleURL)) {
                MenuItem toggle_fav = popup.getMenu().findItem(R.id.moremenu_toggle_fav);
                toggle_fav.setTitle(getString(R.string.moremenu_remove_fav));
            }

            if (ThemeOverrideListController.isOverridden(articleURL)) {
                MenuItem override_theme = popup.getMenu().findItem(R.id.moremenu_override_theme);
                override_theme.setTitle(getString(R.string.moremenu_disable_theme_override));
            }

            // With no comments URL, the item is hidden, so commentsBrowserURL is never used while it is
            // null.
            if (commentsURL == null) {
                MenuItem open_comments_browser = popup.getMenu().findItem(R.id.moremenu_open_comments_in_browser);
                open_comments_browser.setEnabled(false);
                open_comments_browser.setVisible(false);
            }

            // Every branch returns true, so a click is always treated as handled.
            popup.setOnMenuItemClickListener(menuItem -> {
                int menuItemId = menuItem.getItemId();
                if (menuItemId == R.id.moremenu_toggle_read) {
                    if (ReadListController.IsRead(articleURL)) {
                        ReadListController.removeFromRead(articleURL);
                        Toast.makeText(this, "Marked as unread", Toast.LENGTH_SHORT).show();
                    } else {
                        ReadListController.addToRead(articleURL);
                        Toast.makeText(this, "Marked as read", Toast.LENGTH_SHORT).show();
                    }

                    // The read list is committed after either change, so both directions are
                    // persisted.
                    ReadListController.commit(this);
                    return true;
                } else if (menuItemId == R.id.moremenu_toggle_fav) {
                    if (FavoritesListController.IsInFavorites(articleURL)) {
                        FavoritesListController.removeFromFavorites(articleURL);
                        Toast.makeText(this, "Removed from favorites", Toast.LENGTH_SHORT).show();
                    } else {
                        FavoritesListController.addToFavorites(articleURL, title);
                        Toast.makeText(this, "Added to favorites", Toast.LENGTH_SHORT).show();
                    }

                    FavoritesListController.commit(this);
                    return true;
                } else if (menuItemId == R.id.moremenu_override_theme) {
                    if (ThemeOverrideListController.isOverridden(articleURL)) {
                        ThemeOverrideListController.removeFromOverrides(articleURL);
                    } else {
                        ThemeOverrideListController.addToOverrides(articleURL);
                    }

                    // The page is restyled right away with the new override, and the override list
                    // is committed afterwards.
                    topFragment.reloadThemeAndRefresh();
                    ThemeOverrideListController.commit(this);
                    return true;

                } else if (menuItemId == R.id.moremenu_save_offline) {

                    // Saving offline reuses the bulk download path with a one-element list, so it
                    // skips the five-article confirmation but still goes through the notification
                    // permission check.
                    requestBulkDownload(Arrays.asList(Tools.getRelativeURLPath(articleURL)));
                    return true;
                } else if (menuItemId == R.id.moremenu_open_in_browser) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, browserURL);
                    // Without an app that can handle the link, a toast is shown instead of letting
                    // ActivityNotFoundException escape.
                    try {
                        startActivity(webIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, "Error: Failed to open in browser", Toast.LENGTH_SHORT).show();
                    }

                    return true;
                } else if (menuItemId == R.id.moremenu_open_comments_in_browser) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, commentsBrowserURL);
                    try {
                        startActivity(webIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, "Error: Failed to open in browser", Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            });
            popup.show();

            return true;
        } else if (id == R.id.delete_all_button_toolbar) {
            // Confirming deletes the whole webcache folder under the app's files directory, clears
            // and persists the downloaded list, then reloads the top DownloadedFragment, the only
            // fragment type that shows this button.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Delete all downloaded articles");
            builder.setMessage("Are you sure you want to delete all downloaded articles in storage?");
            builder.setPositiveButton("Yes", (dialog, whichButton) -> {
                File webcacheDir = new File(getFilesDir(), "webcache/");
                FileUtils.deleteQuietly(webcacheDir);
                DownloadedListController.clearDownloaded();
                DownloadedListController.commit(WikiPageActivity.this);
                ((DownloadedFragment) getTopFragment()).reloadList();
            });
            builder.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.cancel());
            builder.show();
            return true;
        } else {
            // Items not handled above fall to the default handling.
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the notification request is handled. An empty grant array, as when the request is
        // interrupted, does nothing, and the pending URLs stay set until the next request replaces
        // them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case POST_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length < 1) {
                    break;
                }

                // If granted, the pending download continues; if denied, it is not started,
                // because the service's progress notification could not be shown.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAndStartBulkDownload();
                }
                else {
                    Toast.makeText(WikiPageActivity.this, "Download failed: Could not create download notification.", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    private void requestBulkDownload(List<String> relativeURLs) {
        // Stored first, so the download can resume from onRequestPermissionsResult after the
        // permission dialog.
        relativeUrlsToDownload = relativeURLs;

        // The notification permission only exists from API 33. Older devices, and devices that
        // already granted it, go straight to the confirmation step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Notification Permission");
            builder.setMessage("Please allow notifications for SCP Reader. It is needed to show download progress and provide a way to cancel the download");
            // The system prompt appears only after the user dismisses this explanation dialog.
            builder.setNeutralButton("OK", (dialog, which) -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATION_REQUEST_CODE));
            builder.show();
        }
        else {
            checkAndStartBulkDownload();
        }
    }

    private void checkAndStartBulkDownload() {
        if (relativeUrlsToDownload == null) {
            Log.e(LOGTAG, "URLs to Download is null");
            return;
        }

        // Prefs are reloaded, so a depth changed in Settings shows up in the dialog text.
        PrefsController.loadPrefs(this);
        String bfsDepth = PrefsController.downloadLevels;

        // Five or more pages ask for confirmation first. For example, 120 pages with depth "2"
        // read "Downloading 120 articles ... 2 levels deep", depth "1" uses the singular "level",
        // and fewer than five pages start at once.
        if (relativeUrlsToDownload.size() >= 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Download all articles?");
            builder.setMessage("Downloading " + relativeUrlsToDownload.size() + " articles can take a long time. It is recommended to use Wifi. \n\nThe downloader will follow links " + bfsDepth + " level" + ((bfsDepth.equals("1")) ? "" : "s") + " deep (change in Settings).");
            builder.setPositiveButton("Continue", (dialog, whichButton) -> {
                startBulkDownload();
            });
            builder.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.cancel());
            builder.show();
        } else {
            startBulkDownload();
        }
    }

    private void startBulkDownload() {
        if (relativeUrlsToDownload == null) {
            Log.e(LOGTAG, "URLs to Download is null");
            return;
        }

        // The URLs go to BulkDLService as a String array extra named relativeUrls.
        Intent intent = new Intent(this, BulkDLService.class);
        intent.putExtra("relativeUrls", relativeUrlsToDownload.toArray(new String[0]));
        startService(intent);

        // Cleared so a later permission result or confirmation cannot start the same batch twice;
        // both entry points return early on null.
        relativeUrlsToDownload = null;
    }

    private void RefreshButtonsStatus() {
        // The menu is read from the toolbar view on each call, so this works from any caller,
        // including the back stack listener.
        Toolbar toolbar = findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();

        MenuItem nextPage, markAsRead, more, bulkDL, sort, deleteAll;
        nextPage = menu.findItem(R.id.next_article_button);
        markAsRead = menu.findItem(R.id.mark_read_button_toolbar);
        more = menu.findItem(R.id.more_button);
        bulkDL = menu.findItem(R.id.bulk_dl_button);
        sort = menu.findItem(R.id.sort_button_toolbar);
        deleteAll = menu.findItem(R.id.delete_all_button_toolbar);

        Fragment topFragment = getTopFragment();

        // Button sets per fragment type are checked in this order, and a fragment type not listed
        // throws IllegalStateException, so each new fragment type needs its own branch here.
        if (topFragment instanceof ArticleFragment) {
            ArticleFragment articleFragment = (ArticleFragment) topFragment;
            String currentURL = articleFragment.currentURL.toString();

            // Show "Next article" only for numbered SCP pages, "Mark as read" otherwise
            Pattern urlPattern = Pattern.compile("scp-wiki\\.wikidot\\.com/scp-[0-9]{3,4}$", Pattern.MULTILINE);
            // The pattern needs the wikidot host, then /scp- and 3 or 4 digits at the very end. A
            // URL ending in /scp-173 or /scp-3000 shows Next, while one ending in /scp-173-j, or a
            // tale page, shows Mark as read.
            Matcher m = urlPattern.matcher(currentURL);
            if (!m.find()) {
                nextPage.setVisible(false);
                markAsRead.setVisible(true);
            } else {
                nextPage.setVisible(true);
                markAsRead.setVisible(false);
            }

            // Article pages always offer the More menu, and the listing and download buttons are
            // hidden.
            bulkDL.setVisible(false);
            sort.setVisible(false);
            more.setVisible(true);
            deleteAll.setVisible(false);
        } else if (topFragment instanceof FavoritesFragment) {
            nextPage.setVisible(false);
            markAsRead.setVisible(false);
            bulkDL.setVisible(false);
            sort.setVisible(false);
            more.setVisible(false);
            deleteAll.setVisible(false);
        } else if (topFragment instanceof DownloadedFragment) {
            nextPage.setVisible(false);
            markAsRead.setVisible(false);
            bulkDL.setVisible(false);
            sort.setVisible(false);
            more.setVisible(false);
            deleteAll.setVisible(true);
        } else if (topFragment instanceof OtherPagesFragment) {
            nextPage.setVisible(false);
            markAsRead.setVisible(false);
            bulkDL.setVisible(false);
            sort.setVisible(false);
            more.setVisible(false);
            deleteAll.setVisible(false);
        } else if (topFragment instanceof ListingFragment) {
            nextPage.setVisible(false);
            markAsRead.setVisible(false);
            bulkDL.setVisible(true);
            sort.setVisible(true);
            more.setVisible(false);
            deleteAll.setVisible(false);
        } else if (topFragment == null) {
            Log.e(LOGTAG, "topFragment class is null");
            nextPage.setVisible(false);
            markAsRead.setVisible(false);
            bulkDL.setVisible(false);
            sort.setVisible(false);
            more.setVisible(false);
            deleteAll.setVisible(false);

        } else {
            throw new IllegalStateException("Unhandled fragment class " + topFragment.getClass());
        }
    }

    private String getTitleFromArticle(ArticleFragment articleFragment) {

        String title = null;

        // Attempt to retrieve title from cached SCP list
        SCP scp = SCPListController.getScpByUrl(articleFragment.currentURL.toString());

        // A page found in the cached list uses its stored full name.
        if (scp != null) {
            return scp.fullName;
        }

        // Attempt to parse it from HTML
        else if (articleFragment.pageDoc != null) {
            // Otherwise the loaded page's HTML title is used with the site suffix removed, keeping
            // any surrounding spaces. With neither source, the result is null.
            title = articleFragment.pageDoc.title();
            title = title.replace("- SCP Foundation", "");
        }

        return title;
    }

    private ArrayList<DrawerItem> getDrawerItems(List<SCP> scps, boolean includeAdRemove) {
        ArrayList<DrawerItem> drawerItems = new ArrayList<>();

        int numSCPSeries;
        // Reads the last list entry, so the list must be non-empty. The series count is that
        // entry's index divided by 1000; for example, a last index of 7999 gives 7, and the
        // inclusive loop then adds 8 series entries, 0 to 7.
        int lastSCPIndex = scps.get(scps.size() - 1).index;

        numSCPSeries = lastSCPIndex / 1000;

        // Cap the number of series entries
        if (numSCPSeries > 20)
            numSCPSeries = 20;

        // With the cap of 20, at most 21 series entries are added, indices 0 to 20.
        for (int i = 0; i <= numSCPSeries; i++) {
            // Copied into an effectively final local so each lambda keeps its own series number.
            int seriesIndex = i;
            drawerItems.add(new ScpSeriesDrawerItem(i, () -> newListingFragment(seriesIndex)));
        }

        String[] otherPageCategories = {"Library", "Tales", "Canons", "Groups of Interest", "Background", "Info Pages"};

        for (String category : otherPageCategories) {
            // The category label itself is passed as the page_category argument.
            drawerItems.add(new DrawerItem(category, () -> newOtherPagesFragment(category)));
        }

        drawerItems.add(new DividerDrawerItem());
        // Search opens a text dialog; a non-empty query opens a listing filtered by that string,
        // and an empty one only shows a toast.
        drawerItems.add(new DrawerItem("Search SCPs",
                () -> {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Search for SCPs");

                    final EditText input = new EditText(this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    alert.setView(input);
                    alert.setPositiveButton("Search", (dialog, whichButton) -> {
                        String value = input.getText().toString();
                        if (!value.isEmpty()) {
                            newListingFragment(value);
                        } else {
                            Toast.makeText(this, "Please enter at least 1 character", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.cancel());
                    alert.show();
                })
        );
        // Favorites and Downloaded replace the content area and add a back stack entry, so back
        // returns to the previous page.
        drawerItems.add(new DrawerItem("Favorites", () -> {
            Fragment favoritesFragment = new FavoritesFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.mainContent, favoritesFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }));

        drawerItems.add(new DrawerItem("Downloaded Articles", () -> {
            Fragment downloadedFragment = new DownloadedFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.mainContent, downloadedFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }));

        drawerItems.add(new DrawerItem("Random SCP", () -> {
            Random random = new Random();
            // nextInt(size) yields 0 to size - 1, so every list entry has the same chance; the
            // chosen article is pushed on the back stack.
            int randomIndex = random.nextInt(SCPListController.list().size());
            SCP randomSCP = SCPListController.list().get(randomIndex);

            Fragment startingFragment = new ArticleFragment();
            Bundle args = new Bundle();
            args.putString("initial_url", randomSCP.fullURL);
            startingFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, startingFragment).addToBackStack(null).commit();
        }));



        drawerItems.add(new DividerDrawerItem());

        // Footer items
        drawerItems.add(new DrawerItem("Settings", () ->
                startActivity(new Intent(WikiPageActivity.this, PreferencesActivity.class))));
        drawerItems.add(new DrawerItem("Privacy Policy",
                () -> startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://privacypolicies.com/privacy/view/044169c0ade5ad40095f9c3b347dc875")))));

        // Remove ads appears only when onCreate asks for it; the drawer is built there, so a
        // purchase made later leaves the entry in place until the activity is recreated.
        if (includeAdRemove) {
            drawerItems.add(new DrawerItem("Remove ads", this::buyAdRemoval));
        }

        return drawerItems;
    }

    private void selectItemFromDrawer(int position) {
        // The row is highlighted before its action runs.
        drawerListView.setItemChecked(position, true);

        // Positions past the end of the list run nothing; otherwise the entry's own action runs,
        // and in both cases the drawer then closes.
        if (position < drawerItems.size()) {
            drawerItems.get(position).onDrawerItemSelected.run();
        }

        drawerLayout.closeDrawer(drawerPane);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Billing
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private void buyAdRemoval() {
        // Any exception, such as billingClient or adRemovalSku not being ready because setup
        // failed or is still running, ends in the same toast as a non-OK response code.
        try {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(adRemovalSku)
                    .build();

            BillingResult result = billingClient.launchBillingFlow(this, billingFlowParams);
            int code = result.getResponseCode();
            // A non-OK code means the flow did not start; the outcome of a started purchase
            // arrives later through handlePurchaseResponse.
            if (code != BillingClient.BillingResponseCode.OK) {
                Log.i(LOGTAG, "Billing client returned code " + code + " when starting billing flow");
                Toast.makeText(this, "Cannot connect to Google Play", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
            Log.e(LOGTAG, "Error occurred when attempting to start billing flow", e);
            Toast.makeText(this, "Cannot connect to Google Play", Toast.LENGTH_SHORT).show();
        }
    }

    private void processSuccessfulAdRemovalPurchase() {
        Log.d(LOGTAG, "Processing ad removal purchase");

        // Hides the banner right away in this activity.
        if (bottomAdView != null)
            bottomAdView.setVisibility(View.GONE);

        // The thanks toast shows only the first time, since removedAds is set just after; later
        // calls stay silent.
        if (!PrefsController.removedAds) {
            Toast.makeText(this, "Thank you for supporting SCP Reader!", Toast.LENGTH_LONG).show();
        }

        // Persisted, so later launches skip the ad request and the purchase queries.
        PrefsController.setRemovedAds(this, true);
    }


    private void setupBilling() {
        // Purchases made through the billing flow report to handlePurchaseResponse. Pending
        // purchases are enabled, and handlePurchaseResponse ignores them until they reach
        // PURCHASED.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this::handlePurchaseResponse)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingSetupResult) {
                int code = billingSetupResult.getResponseCode();

                // On failure the client is nulled, which turns off the purchase checks in
                // onResume; on success the ad removal details are fetched next.
                if (code != BillingClient.BillingResponseCode.OK) {
                    Log.e(LOGTAG, "Billing service setup returned " + code);
                    billingClient = null;
                }
                else {
                    Log.i(LOGTAG, "Billing service setup successfully");
                    getSkuDetails(billingClient);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.e(LOGTAG, "Billing service disconnected");
                // No reconnection is tried, so the client stays null for the rest of this
                // activity's life.
                billingClient = null;
            }
        });
    }

    /**
     * Shared by onResume and getSkuDetails, so both query paths end in handlePurchaseResponse.
     */
    private final PurchasesResponseListener purchasesResponseListener = (billingResult, purchases) -> handlePurchaseResponse(billingResult, purchases);


    private void getSkuDetails(BillingClient billingClient) {
        // Only one in-app item id is queried, so the first returned entry is taken as the ad
        // removal item.
        List<String> skuList = Arrays.asList("adremoval");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams skuDetailsParams = params.build();

        billingClient.querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> {
            int resultCode = billingResult.getResponseCode();

            if (resultCode == BillingClient.BillingResponseCode.OK) {
                Log.i(LOGTAG, "Sku details downloaded");

                adRemovalSku = skuDetailsList.get(0);
                Log.d(LOGTAG, adRemovalSku.getOriginalJson());

                // Check for user purchase status after getting sku details
                if (!PrefsController.removedAds) {
                    // Purchases are checked only once the item details are known, and only while
                    // ads are still on.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
                }
            }
            else {
                Log.e(LOGTAG, "Sku download failed with code " + resultCode);
            }
        });
    }

    private void handlePurchaseResponse(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.d(LOGTAG, "handlePurchaseResponse called with code " + responseCode);

        // An already-owned item is handled like a completed purchase.
        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            processSuccessfulAdRemovalPurchase();
        }
        else if (responseCode == BillingClient.BillingResponseCode.OK) {
            // An OK result is acted on only when there is exactly one purchase; none, as when
            // nothing was bought, or several only log an error.
            if (purchases != null && purchases.size() == 1) {
                Purchase purchase = purchases.get(0);

                // Anything not yet PURCHASED, such as a pending payment, returns without removing
                // ads; a later query on resume reports it again while ads are still on.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.e(LOGTAG, "Purchase has code " + purchase.getPurchaseState());
                    return;
                }

                // An unacknowledged purchase is acknowledged with its token. The result is only
                // logged, and ads are removed whether or not acknowledgement succeeds.
                if (!purchase.isAcknowledged()) {
                    Log.d(LOGTAG, "Acknowledging purchase");
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // Skipped when a failed setup or a disconnect has nulled the client.
                    if (billingClient != null) {
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeResult -> {
                            Log.i(LOGTAG, "Received purchase acknowledgement response " + acknowledgeResult.getResponseCode());
                        });
                    }
                }

                // Remove ads!
                processSuccessfulAdRemovalPurchase();
            }
            else {
                Log.e(LOGTAG, "Purchases list does not have size 1");
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Navigation to Fragments
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private void newListingFragment(int series) {
        // Opens a listing for the series number passed as series_index; it replaces the content
        // area and is pushed on the back stack.
        Fragment listingFragment = new ListingFragment();
        Bundle args = new Bundle();
        args.putInt("series_index", series);
        listingFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.mainContent, listingFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void newListingFragment(String searchString) {
        // Same as the series variant, but the listing gets a search_string argument instead.
        Fragment listingFragment = new ListingFragment();
        Bundle args = new Bundle();
        args.putString("search_string", searchString);
        listingFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.mainContent, listingFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void newOtherPagesFragment(String pageCategory) {
        // Opens a category page, with the category passed as page_category, and pushes it on the
        // back stack like the listings.
        Fragment opf = new OtherPagesFragment();
        Bundle args = new Bundle();
        args.putString("page_category", pageCategory);
        opf.setArguments(args);

        getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, opf).addToBackStack(null).commit();
    }

    private void initSCPList() throws Exception {
        /*
         * Load the SCP list from cache if it is not loaded yet, then check for
         * list updates asynchronously if the cache is due for a check.
         */
        if (!SCPListController.initialized) {
            // Loaded from cache only once per process; later activity creations reuse the list
            // already loaded.
            SCPListController.loadFromCache(this);
        }

        // The update check runs asynchronously and only when the last check time stored in prefs
        // makes it due, so startup does not wait for it.
        if (SCPListController.shouldCheckForCacheUpdate(PrefsController.lastListCacheUpdateCheck)) {
            SCPListController.checkForCacheUpdateAsync(this, null);
        }
        else {
            Log.d(LOGTAG, "Skipping list cache auto update");
        }
    }
}
