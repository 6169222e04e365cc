/*
 * Runs the reader's one screen: a navigation drawer, a toolbar and a content area into which
 * article, listing, favorites, downloaded and other-page fragments are swapped. onCreate loads the
 * static History and SCPList data, fills the drawer, binds the in-app billing service, starts ads
 * and analytics, and on a fresh start places an ArticleFragment for the launching intent's URL.
 * Drawer taps go through selectItemFromDrawer, which builds each fragment with an argument bundle
 * and replaces the content area. Every back-stack change and menu creation runs
 * RefreshButtonsStatus, so toolbar buttons match the fragment getTopFragment reports, and
 * onOptionsItemSelected casts that same fragment to the type its pressed button implies.
 * ApplyTheme runs on each resume and restyles views only when the stored theme differs from the
 * last one applied.
 */
package ca.pelriria.scpreader;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.pelriria.scpreader.utils.History;
import ca.pelriria.scpreader.utils.IO;
import ca.pelriria.scpreader.utils.SCPList;
import ca.pelriria.scpreader.utils.Tools;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.cketti.library.changelog.ChangeLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class WikiPageActivity extends AppCompatActivity {

    // Constants
    private static final String proName = "pro";

    Toolbar toolbar;
    /**
     * Matches text ending in /scp- followed by three or four digits, for example /scp-173 or
     * /scp-1000; because of MULTILINE, $ also matches just before a line break, not only at the
     * very end.
     */
    private static Pattern validScpURL = Pattern.compile("/scp-[0-9]{3,4}$", Pattern.MULTILINE);

    private DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    RelativeLayout mDrawerPane;
    /**
     * Drawer labels in display order. selectItemFromDrawer dispatches on the list position, so the
     * order here and the case numbers there must stay in step; entries equal to "DIVIDER" are
     * drawn by DrawerListAdapter as separator rows.
     */
    ArrayList<String> mNavItems = new ArrayList<String>();
    View mainContentView, mainContentContainer;
    AdView bottomAdView;

    // Theme
    String currentTheme;
    /**
     * True until ApplyTheme has run once. It makes the first call style the views even though
     * currentTheme already equals the stored theme, and it keeps that first call away from the
     * toolbar menu icons, which onCreateOptionsMenu sets instead.
     */
    boolean firstThemeApplication = true;

    /**
     * Billing binder, filled in by mServiceConn when the asynchronous bind completes and cleared
     * on disconnect; it is null until then, so buyAdRemoval only reaches the service after
     * connection.
     */
    IInAppBillingService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any of the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.wiki_page_activity);

        // in-app billing service
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        // Binding is asynchronous: this call returns at once and mService is assigned later in
        // mServiceConn.onServiceConnected.
        bindService(billingIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mainContentContainer = findViewById(R.id.main_relative_container);
        mainContentView = findViewById(R.id.mainContent);

        //Pull downloaded history data
        Tools.getSharedPrefs(this);
        // The History collections are static and are read from their files only while null, so
        // recreating the activity reuses the copies already in memory instead of reading storage
        // again.
        if (History.Favorites == null) History.Favorites = IO.readStringDictFromFile(getString(R.string.favorites_file_name), this);
        if (History.Downloaded == null) History.Downloaded = IO.readStringDictFromFile(getString(R.string.downloaded_file_name), this);
        if (History.Read == null) History.Read = IO.readStringSetFromFile(getString(R.string.read_file_name), this);
        try {
            // An IOException from loading the cached list is swallowed, so startup continues even
            // when the list could not be read.
            initSCPList();
        } catch (IOException e) {
        }

        // Stored before the first ApplyTheme call so that later calls can compare against it; the
        // first call still applies because firstThemeApplication is true.
        currentTheme = Tools.getTheme(this);

        //----------------------------------------------------------------
        // Begin Navigation drawer
        //----------------------------------------------------------------
        mNavItems.add("SCP Series I");
        mNavItems.add("SCP Series II");
        mNavItems.add("SCP Series III");
        mNavItems.add("SCP Series IV");
        mNavItems.add("SCP Series V");
        mNavItems.add("SCP Series VI");
        mNavItems.add("SCP Series VII");
        mNavItems.add("Library");
        mNavItems.add("Tales");
        mNavItems.add("Canons");
        mNavItems.add("Groups of Interest");
        mNavItems.add("Background");
        mNavItems.add("Info Pages");
        mNavItems.add("DIVIDER"); // divider
        mNavItems.add("Search SCPs");
        mNavItems.add("Favorites");
        mNavItems.add("Downloaded Articles");
        mNavItems.add("Random SCP");
        mNavItems.add("DIVIDER"); // divider
        mNavItems.add("Settings");
        mNavItems.add("Privacy Policy");
        if (!Tools.removedAds) mNavItems.add("Remove ads");

        // DrawerLayout
        mDrawerLayout = findViewById(R.id.drawerLayout);

        // Populate the Navigtion Drawer with options
        mDrawerPane = findViewById(R.id.drawerPane);
        mDrawerList = findViewById(R.id.navList);
        // List dividers are turned off because separation is drawn by the "DIVIDER" rows instead.
        mDrawerList.setDividerHeight(0);
        // The adapter keeps a reference to mNavItems itself, so its rows follow the list above.
        DrawerListAdapter adapter = new DrawerListAdapter(this, mNavItems);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is passed straight through, so it must match the index in
                // mNavItems.
                selectItemFromDrawer(position);
            }
        });

        //----------------------------------------------------------------
        // Top toolbar
        //----------------------------------------------------------------
        toolbar = findViewById(R.id.toolbar);
        // Making the toolbar the action bar routes onCreateOptionsMenu and onOptionsItemSelected
        // through it, which is where all toolbar buttons below are handled.
        setSupportActionBar(toolbar);

        // Toolbar Listeners
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // tapping the toolbar shows the entire title text
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Long titles can be cut off in the toolbar, so a tap shows the full title text in
                // a long toast.
                Toast.makeText(WikiPageActivity.this, toolbar.getTitle(), Toast.LENGTH_LONG).show();
            }
        });


        // Monitors stack of fragments
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Any push or pop on the back stack can change which fragment is on top, so the
                // toolbar buttons are recomputed after each change.
                RefreshButtonsStatus();
            }
        });


        MobileAds.initialize(this, getString(R.string.ad_app_id));
        bottomAdView = findViewById(R.id.bottom_ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        // An ad request is always loaded; when ads were removed the view is only hidden below.
        bottomAdView.loadAd(adRequest);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (Tools.removedAds)
        {
            bottomAdView.setVisibility(View.GONE);
            // The analytics user property records whether ad removal is active, as the string
            // "true" or "false".
            mFirebaseAnalytics.setUserProperty("Premium", "true");
        }
        else
        {
            mFirebaseAnalytics.setUserProperty("Premium", "false");
        }

        //----------------------------------------------------------------
        //Initial opening article handling code
        //----------------------------------------------------------------
        if (savedInstanceState == null) // note: savedInstanceState is used for when screen rotation happens
        {
            ArticleFragment newFragment;
            Intent openIntent = getIntent();
            // The initial article URL comes from the data URI of the intent that opened this
            // activity.
            String initialUrl = openIntent.getData().toString();

            newFragment = new ArticleFragment();

            // Pass on initialUrl string to the ArticleFragment
            Bundle fragmentArguments = new Bundle();
            // The URL travels to the fragment under the "initial_url" key; the random-SCP drawer
            // action uses the same key.
            fragmentArguments.putString("initial_url", initialUrl);

            newFragment.setArguments(fragmentArguments);
            // commitNow runs the transaction synchronously, so the article is in place before
            // onCreate returns; it is not added to the back stack, so it forms the bottom of the
            // navigation history.
            getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, newFragment).commitNow();
        }

        //Feature banner
        ChangeLog cl = new ChangeLog(this);
        // On the first run after an update the change log is shown instead of the ad prompt, and
        // the open counter is not advanced on that launch.
        if (cl.isFirstRun()) {
            cl.getLogDialog().show();
        }
        // Show prompt dialog
        else if (!Tools.removedAds) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored count plus one is this launch's number; it is written back below on every
            // non-first run while ads are shown.
            int timesOpened = pref.getInt(getString(R.string.pref_times_opened_key), getResources().getInteger(R.integer.pref_times_opened_default)) + 1;
            // The prompt appears on the 5th and 30th counted launch and on every multiple of 120:
            // a stored 4 becomes 5 and prompts, 29 becomes 30 and prompts, 119 becomes 120 and
            // prompts, while 6 or 121 do not.
            if (timesOpened == 5 || timesOpened == 30 || timesOpened % 120 == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please support the development of SCP Reader by removing ads!");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK starts the purchase flow, whose result comes back through
                        // onActivityResult with request code 1001.
                        buyAdRemoval();
                    }
                });
                builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                //Create dialog box
                builder.show();
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(getString(R.string.pref_times_opened_key), timesOpened);
            // apply writes the counter asynchronously, which is enough because it is only read
            // again on the next launch.
            editor.apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from PreferencesActivity resumes this activity, so a theme chosen there is
        // applied here.
        ApplyTheme();
        // The ad view follows the activity lifecycle: resumed here, paused in onPause and
        // destroyed in onDestroy.
        if (bottomAdView != null) bottomAdView.resume();
    }

    @Override
    public void onPause() {
        if (bottomAdView != null) bottomAdView.pause();
        super.onPause();
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        if (bottomAdView != null) bottomAdView.destroy();
        // Releases the billing binding made in onCreate so the connection does not outlive the
        // activity.
        if (mServiceConn != null) unbindService(mServiceConn);
        super.onDestroy();
    }

    /**
     * Connection callbacks for the billing bind; they are the only code that sets or clears
     * mService.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code buyAdRemoval passes with the purchase intent, so only that
        // flow's result is handled here.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // On a successful purchase the banner is hidden at once and the removal flag is
                // saved with commit, which writes synchronously before the thank-you toast
                // appears.
                bottomAdView.setVisibility(View.GONE);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.pref_removed_ads_key), true);
                editor.commit();
                Toast.makeText(this, "Thank you for supporting SCP Reader!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the default state saving happens; fragments are restored by the fragment manager,
        // which is why onCreate skips creating the first article when state exists.
        super.onSaveInstanceState(outState);
    }

    //----------------------------------------------------------------
    // Theme change methods
    //----------------------------------------------------------------

    /**
     * Applies/changes the theme to the UI. Does nothing if already our current theme.
     */
    private void ApplyTheme ()
    {
        //Theme handling
        String themeVal = Tools.getTheme(this);

        // don't change anything if the new theme is the same as the current one
        if (currentTheme.equals(themeVal) && !firstThemeApplication) return;

        // defaults to light theme
        int newApptheme = R.style.AppTheme;

        // defaults to light theme PopupMenu
        int newPopupTheme = R.style.PopupMenu;

        // The light-theme resources are the defaults; the branches below overwrite only what
        // differs for the chosen theme.
        int newContentViewBackgroundColor =     R.color.light_theme_content_background;
        int newNavDrawerBackgroundColor =       R.color.light_theme_drawer_background;
        int newToolbarBackgroundColor =         R.color.light_theme_toolbar_background;
        int newUiTextColor =                    R.color.light_theme_ui_text;

        //Toolbar icons
        int newNextIconImage =                  R.drawable.icon_next;
        int newMarkReadIconImage =              R.drawable.icon_mark_read_light_theme;
        int newNavDrawerIcon =                  R.drawable.icon_hamburger_light_theme;
        int newBulkDlIconImage =                        R.drawable.icon_download_light_theme;
        int newSortIconImage =                  R.drawable.icon_sort_light_theme_36;
        int newMoreIconImage =                  R.drawable.icon_more_light_theme_24dp;
        int newDeleteAllIconImage =      R.drawable.icon_delete_all_light_theme;

        // CHOOSE THEME
        if (themeVal.equals(getString(R.string.pref_theme_dark)) || themeVal.equals(getString(R.string.pref_theme_oled)))
        {
            newApptheme =                           R.style.DarkTheme;
            newPopupTheme =                         R.style.PopupMenuBlack;
            newContentViewBackgroundColor =         R.color.dark_theme_content_background;
            newNavDrawerBackgroundColor =           R.color.dark_theme_drawer_background;
            newToolbarBackgroundColor =             R.color.dark_theme_toolbar_background;
            newUiTextColor =                        R.color.dark_theme_ui_text;
            newNextIconImage =                      R.drawable.icon_next_dark_theme;
            newMarkReadIconImage =                  R.drawable.icon_mark_read_dark_theme;
            newNavDrawerIcon =                      R.drawable.icon_hamburger_dark_theme;
            newBulkDlIconImage =                    R.drawable.icon_download_dark_theme;
            newSortIconImage =                      R.drawable.icon_sort_dark_theme_36;
            newMoreIconImage =                      R.drawable.icon_more_dark_theme_24dp;
            newDeleteAllIconImage =          R.drawable.icon_delete_all_dark_theme;
        }

        //some specific things for pure black
        if (themeVal.equals(getString(R.string.pref_theme_oled)))
        {
            newContentViewBackgroundColor =         R.color.oled_theme_content_background;
            newNavDrawerBackgroundColor =           R.color.oled_theme_drawer_background;
            newToolbarBackgroundColor =             R.color.oled_theme_toolbar_background;
        }
        //some specific things for manila
        else if (themeVal.equals(getString(R.string.pref_theme_manila))) {
            newContentViewBackgroundColor = R.color.manila_theme_content_background;
            newNavDrawerBackgroundColor =   R.color.manila_theme_drawer_background;
            newToolbarBackgroundColor =     R.color.manila_theme_toolbar_background;
        }

        // A theme set after the content view exists does not restyle views already inflated, which
        // is why each color below is set directly on the views.
        setTheme(newApptheme);

        //Change background colors
        mainContentContainer.setBackgroundColor(      ContextCompat.getColor(this, newContentViewBackgroundColor));
        mainContentView.setBackgroundColor(             ContextCompat.getColor(this, newContentViewBackgroundColor));
        mDrawerList.setBackgroundColor(                 ContextCompat.getColor(this, newNavDrawerBackgroundColor));
        // A fresh adapter makes the list rebuild every row, and getView picks row colors from
        // Tools.theme.
        mDrawerList.setAdapter(new DrawerListAdapter(this, mNavItems));
        toolbar.setBackgroundColor(                     ContextCompat.getColor(this, newToolbarBackgroundColor));
        toolbar.setTitleTextColor(                      ContextCompat.getColor(this, newUiTextColor));
        toolbar.setNavigationIcon(                      newNavDrawerIcon);
        toolbar.setPopupTheme(newPopupTheme);

        // The ad background uses the content color so the banner area blends with the page.
        bottomAdView.setBackgroundColor(                ContextCompat.getColor(this, newContentViewBackgroundColor));

        //Change status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // finally change the color
            window.setStatusBarColor(
                    Tools.darkenColor(
                            ContextCompat.getColor(this, newToolbarBackgroundColor), 0.27f
                    ));

            // Only manila colors the navigation bar to match the toolbar; every other theme sets
            // it to black.
            if (themeVal.equals(getString(R.string.pref_theme_manila)))
            {
                window.setNavigationBarColor(ContextCompat.getColor(this, newToolbarBackgroundColor));
            }
            else
            {
                window.setNavigationBarColor(Color.BLACK);
            }
        }

        //Change toolbar icons (but not at all during first run)
        if (!firstThemeApplication) {
            Menu topToolbarMenu = toolbar.getMenu();
            // These icon choices repeat the ones in onCreateOptionsMenu, so the two places must
            // use the same drawable for each theme.
            topToolbarMenu.findItem(R.id.next_article_button).setIcon(newNextIconImage);
            topToolbarMenu.findItem(R.id.mark_read_button_toolbar).setIcon(newMarkReadIconImage);
            topToolbarMenu.findItem(R.id.bulk_dl_button).setIcon(newBulkDlIconImage);
            topToolbarMenu.findItem(R.id.sort_button_toolbar).setIcon(newSortIconImage);
            topToolbarMenu.findItem(R.id.more_button).setIcon(newMoreIconImage);
            topToolbarMenu.findItem(R.id.delete_all_button_toolbar).setIcon(newDeleteAllIconImage);

            //refresh so that both backgrounds and text get refreshed properly
            RefreshButtonsStatus();
        }

        // Recorded last so the next call's early-return check compares against the theme just
        // applied.
        currentTheme = themeVal;
        firstThemeApplication = false;
    }

    //----------------------------------------------------------------
    // Toolbar button methods
    //----------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On a back press the fragment getTopFragment reports is removed before the default
        // handling in super.onKeyDown runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Pop up fragment stack when back button is pressed
                    Fragment topFragment = getTopFragment();
                    if(topFragment != null) {
                        getSupportFragmentManager().beginTransaction().remove(topFragment).commit();
                    }
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the last visible fragment in the fragment manager's list, so when several are
     * visible the later entry wins; returns null when the list is null or nothing is visible.
     */
    public Fragment getTopFragment() {

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Fragment topFragment = null;
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                try {
                    // A null entry in the list would throw here; the catch skips it and the scan
                    // continues with the next fragment.
                    if (fragment.isVisible()) {
                        topFragment = fragment;
                    }
                } catch (NullPointerException ex) {
                }
            }
        }
        return topFragment;
    }

    //----------------------------------------------------------------
    // Toolbar specific methods
    //----------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.top_toolbar, menu);
        MenuItem nextArticle = menu.findItem(R.id.next_article_button);
        MenuItem markReadButton = menu.findItem(R.id.mark_read_button_toolbar);
        MenuItem moreButton = menu.findItem(R.id.more_button);

        MenuItem bulkDlButton = menu.findItem(R.id.bulk_dl_button);
        MenuItem sortButton = menu.findItem(R.id.sort_button_toolbar);
        MenuItem deleteAllButton = menu.findItem(R.id.delete_all_button_toolbar);

        // color the top toolbar buttons
        String themeVal = Tools.theme;
        if (themeVal.equals(getString(R.string.pref_theme_dark)) || themeVal.equals(getString(R.string.pref_theme_oled)))
        {
            nextArticle.setIcon(R.drawable.icon_next_dark_theme);
            markReadButton.setIcon(R.drawable.icon_mark_read_dark_theme);
            moreButton.setIcon(R.drawable.icon_more_dark_theme_24dp);

            bulkDlButton.setIcon(R.drawable.icon_download_dark_theme);
            sortButton.setIcon(R.drawable.icon_sort_dark_theme_36);
            deleteAllButton.setIcon(R.drawable.icon_delete_all_dark_theme);

        }
        else
        {
            nextArticle.setIcon(R.drawable.icon_next);

            markReadButton.setIcon(R.drawable.icon_mark_read_light_theme);

            moreButton.setIcon(R.drawable.icon_more_light_theme_24dp);

            bulkDlButton.setIcon(R.drawable.icon_download_light_theme);
            sortButton.setIcon(R.drawable.icon_sort_light_theme_36);
            deleteAllButton.setIcon(R.drawable.icon_delete_all_light_theme);
        }

        // Hides or shows each button for the fragment that is currently on top; returning true
        // lets the menu be displayed.
        RefreshButtonsStatus();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each case casts getTopFragment to the fragment type for which RefreshButtonsStatus makes
        // that button visible, for example the download and sort buttons only for ListingFragment,
        // so the two methods must be changed together.
        int id = item.getItemId();

        // Set for right panel fragments handling ---------------
        switch (id) {
            case R.id.bulk_dl_button:

                // Confirm and begin download
                Tools.getSharedPrefs(this); //Load shared prefs
                // Preferences are reloaded first so the dialog states the current link depth.
                final String downloadLevels = Tools.downloadLevels;

                // Extract list of article urls from download list
                final ListingFragment DownloadButtonFrag = (ListingFragment) getTopFragment();
                // A listing that has not finished loading has no list to download, so the user is
                // asked to retry.
                if (DownloadButtonFrag.SCPlist == null) {
                    Toast.makeText(this, "Error starting download. Please try again.", Toast.LENGTH_SHORT).show();
                    return true;
                }

                final List<String> urls = new ArrayList<String>();
                for (SCP scp : DownloadButtonFrag.SCPlist) {
                    // Full article URLs are converted to relative paths with
                    // History.getRelativeURLPath because the download service expects relative
                    // paths.
                    urls.add(History.getRelativeURLPath(scp.fullURL)); // we need relative urls
                }

                AlertDialog.Builder downloadWarningBuilder = new AlertDialog.Builder(this);
                downloadWarningBuilder.setTitle("Download all articles");
                downloadWarningBuilder.setMessage("Warning! Switching to WiFi is strongly recommended as downloading the entire series will take a long time. \n\n" +
                        "The downloader will follow links " + downloadLevels + " level(s) deep (can be changed in settings). Do you want to continue?");
                downloadWarningBuilder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent downloadService = new Intent(WikiPageActivity.this, BulkDLService.class);
                        // The paths travel as a String array under the "relativeUrls" key; the
                        // single-article save below uses the same key and service.
                        downloadService.putExtra("relativeUrls", urls.toArray(new String[0]));
                        startService(downloadService);
                    }
                });

                downloadWarningBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

                downloadWarningBuilder.show();

                return true;

            case R.id.delete_all_button_toolbar:
                AlertDialog.Builder deleteAllDownloaded = new AlertDialog.Builder(this);
                deleteAllDownloaded.setTitle("Delete all downloaded articles");
                deleteAllDownloaded.setMessage("Are you sure you want to delete all downloaded articles in storage?");
                deleteAllDownloaded.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The cached pages folder is deleted first, then the Downloaded record is
                        // emptied and written out, and only then is the visible DownloadedFragment
                        // reloaded so it shows the empty state.
                        FileUtils.deleteQuietly(new File(getFilesDir(), "webcache/"));
                        History.clearDownloaded();
                        History.commitDownloaded(WikiPageActivity.this);
                        DownloadedFragment topFrag = (DownloadedFragment) getTopFragment();
                        topFrag.reloadList();
                    }
                });

                deleteAllDownloaded.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

                deleteAllDownloaded.show();
                return true;

            case R.id.mark_read_button_toolbar:
                ArticleFragment markReadbuttonFrag = (ArticleFragment) getTopFragment();
                // Marks the displayed article as read and saves the read set immediately.
                History.addToRead(markReadbuttonFrag.currentURL.toString());
                History.commitRead(this);
                Toast.makeText(this, "Marked as read", Toast.LENGTH_SHORT).show();
                return true;

            case R.id.more_button:

                final ArticleFragment moreButtonClickFrag = (ArticleFragment) getTopFragment();

                // Without a visible article there is no URL to act on, so the press is logged and
                // ignored.
                if (moreButtonClickFrag == null)
                {
                    Log.e("WikiPageActivity", "More button was pressed but articleFragment is null");
                    return true;
                }

                final String moreButtonArticleURL = moreButtonClickFrag.currentURL.toString();
                final String commentsURL = moreButtonClickFrag.commentsURL;

                // The article link is rewritten from the short wiki host to the wikidot host
                // before being handed to a browser.
                final Uri articleURI = Uri.parse(moreButtonArticleURL.replace("scp-wiki.net", "scp-wiki.wikidot.com"));

                final Uri commentsURI;
                // The comments link gets the same host rewrite; when the article has no comments
                // URL it stays null, and the menu item that would use it is hidden below.
                if (commentsURL != null) {
                    commentsURI = Uri.parse(commentsURL.replace("scp-wiki.net", "scp-wiki.wikidot.com"));
                } else {
                    commentsURI = null;
                }

                // The title is computed now, while the fragment is known, so adding a favorite
                // later has a name to store.
                final String title = getTitleFromArticle(moreButtonClickFrag);

                // Opening the main "More" menu
                PopupMenu moreMenu = new PopupMenu(this, findViewById(R.id.more_button));
                moreMenu.inflate(R.menu.more_menu);

                // check which read toggle button to use
                if (History.IsRead(moreButtonArticleURL)) {
                    MenuItem readToggleItem = moreMenu.getMenu().findItem(R.id.moremenu_toggle_read);
                    readToggleItem.setTitle(getString(R.string.moremenu_remove_read));
                }

                // check which fav toggle button to use
                if (History.IsInFavorites(moreButtonArticleURL)) {
                    MenuItem favToggleItem = moreMenu.getMenu().findItem(R.id.moremenu_toggle_fav);
                    favToggleItem.setTitle(getString(R.string.moremenu_remove_fav));
                }

                // check and disable "view comments" button if comments don't exist
                if (commentsURL == null) {
                    MenuItem viewCommentsButton = moreMenu.getMenu().findItem(R.id.moremenu_open_comments_in_browser);
                    viewCommentsButton.setEnabled(false);
                    viewCommentsButton.setVisible(false);
                }

                // Captured because inside the listener this refers to the listener, while the
                // History commit calls need a Context.
                final Context context = this;

                // clicking on menu items
                moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Intent intent;
                        switch (item.getItemId()) {

                            case R.id.moremenu_save_offline:
                                // Saving one article reuses the bulk download service with a
                                // single-entry list of relative paths.
                                List<String> urls = new ArrayList<String>();
                                urls.add(History.getRelativeURLPath(moreButtonArticleURL)); // we need a relative url
                                intent = new Intent(WikiPageActivity.this, BulkDLService.class);
                                intent.putExtra("relativeUrls", urls.toArray(new String[0]));
                                startService(intent);
                                break;

                            case R.id.moremenu_open_comments_in_browser:
                                // ACTION_VIEW throws ActivityNotFoundException when no installed
                                // app can open the link, which is turned into an error toast.
                                try {
                                    intent = new Intent(android.content.Intent.ACTION_VIEW, commentsURI);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(WikiPageActivity.this, "Error: Failed to open in browser", Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case R.id.moremenu_open_in_browser:
                                try {
                                    intent = new Intent(android.content.Intent.ACTION_VIEW, articleURI);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(WikiPageActivity.this, "Error: Failed to open in browser", Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case R.id.moremenu_toggle_read:

                                // Flips the read state and then saves the read set in either case.
                                if (History.IsRead(moreButtonArticleURL)) {
                                    // remove from read
                                    History.removeFromRead(moreButtonArticleURL);
                                    Toast.makeText(WikiPageActivity.this, "Marked as unread", Toast.LENGTH_SHORT).show();
                                } else {
                                    // add to read
                                    History.addToRead(moreButtonArticleURL);
                                    Toast.makeText(WikiPageActivity.this, "Marked as read", Toast.LENGTH_SHORT).show();
                                }
                                History.commitRead(context);

                                break;

                            case R.id.moremenu_toggle_fav:

                                // Flips the favorite state; the stored title may be null when
                                // neither the SCP list nor the page document supplied one.
                                if (History.IsInFavorites(moreButtonArticleURL)) {
                                    // remove from favorites
                                    History.removeFromFavorites(moreButtonArticleURL);
                                    Toast.makeText(WikiPageActivity.this, "Removed from favorites", Toast.LENGTH_SHORT).show();
                                } else {
                                    // add to favorites
                                    History.addToFavorites(moreButtonArticleURL, title);
                                    Toast.makeText(WikiPageActivity.this, "Added to favorites", Toast.LENGTH_SHORT).show();
                                }
                                History.commitFavorites(context);
                                break;
                        } // end of onMenuItemClick switch

                        return true;
                    } // end of onMenuItemClick
                });
                moreMenu.show();


                return true;

            case R.id.next_article_button:
                // get the current article's url
                final ArticleFragment nextButtonClickFrag = (ArticleFragment) getTopFragment();
                String nextButtonArticleUrlString = nextButtonClickFrag.currentURL.toString();

                // With auto-mark enabled, moving on counts the current article as read and saves
                // that before the next one loads.
                if (Tools.autoMarkAsRead)
                {
                    History.addToRead(nextButtonArticleUrlString);
                    History.commitRead(this);
                }

                // load the next SCP
                SCP nextScp = SCPList.getNextScpByUrl(nextButtonArticleUrlString);
                nextButtonClickFrag.load(Uri.parse(nextScp.fullURL));
                return true;

            case R.id.sort_button_toolbar:
                final ListingFragment listingFrag = (ListingFragment) getTopFragment();

                // Opening the sort menu
                PopupMenu sortMenu = new PopupMenu(this, findViewById(R.id.sort_button_toolbar));
                sortMenu.inflate(R.menu.sort_menu);
                sortMenu.show();

                sortMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.sort_selection_numerical:
                                // Each choice reorders the visible listing in place through
                                // ReorderList with the matching ListSortType.
                                listingFrag.ReorderList(ListSortType.SEQUENTIAL);
                                break;

                            case R.id.sort_selection_rating:
                                listingFrag.ReorderList(ListSortType.RATING);
                                break;

                            case R.id.sort_selection_unread:
                                listingFrag.ReorderList(ListSortType.UNREAD_FIRST);
                                break;

                        } // end of onMenuItemClick switch

                        return true;
                    } // end of onMenuItemClick
                });

                return true;

        }

        // Ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Activates/deactivates the top toolbar buttons based on fragment type
     */
    private void RefreshButtonsStatus() {

        // Button visibility depends only on the class of the top fragment and, for articles, on
        // the displayed URL.
        Toolbar usedToolbar = findViewById(R.id.toolbar);
        Menu mainToolbarMenu = usedToolbar.getMenu();
        MenuItem nextButton = mainToolbarMenu.findItem(R.id.next_article_button);
        MenuItem markReadButton = mainToolbarMenu.findItem(R.id.mark_read_button_toolbar);
        MenuItem moreButton = mainToolbarMenu.findItem(R.id.more_button);
        MenuItem downloadAllButton = mainToolbarMenu.findItem(R.id.bulk_dl_button);
        MenuItem sortButton = mainToolbarMenu.findItem(R.id.sort_button_toolbar);
        MenuItem deleteAllButton = mainToolbarMenu.findItem(R.id.delete_all_button_toolbar);

        Fragment rightFrag = getTopFragment();
        if (rightFrag instanceof ArticleFragment)
        {
            // the next button is only shown on numbered SCP articles
            String displayedArticleURL = ((ArticleFragment) rightFrag).currentURL.toString();
            // Requires the wiki host followed by /scp- and three or four digits at the end, so a
            // URL ending in scp-wiki.net/scp-173 shows the next button and hides mark-read, while
            // one ending in /scp-173-j or any other page does the opposite.
            Pattern scpPattern = Pattern.compile("scp-wiki\\.net/scp-[0-9]{3,4}$", Pattern.MULTILINE);
            Matcher m = scpPattern.matcher(displayedArticleURL);

            if (!m.find()) {
                nextButton.setVisible(false);
                markReadButton.setVisible(true);
            } else {
                nextButton.setVisible(true);
                markReadButton.setVisible(false);
            }
            // Articles always show the more button and never the listing or delete buttons.
            downloadAllButton.setVisible(false);
            sortButton.setVisible(false);
            moreButton.setVisible(true);
            deleteAllButton.setVisible(false);

        } else if (rightFrag instanceof FavoritesFragment) {
            nextButton.setVisible(false);
            markReadButton.setVisible(false);
            downloadAllButton.setVisible(false);
            sortButton.setVisible(false);
            moreButton.setVisible(false);
            deleteAllButton.setVisible(false);
        } else if (rightFrag instanceof DownloadedFragment) {
            nextButton.setVisible(false);
            markReadButton.setVisible(false);
            downloadAllButton.setVisible(false);
            sortButton.setVisible(false);
            moreButton.setVisible(false);
            deleteAllButton.setVisible(true);
        } else if (rightFrag instanceof OtherPagesFragment) {
            nextButton.setVisible(false);
            markReadButton.setVisible(false);
            downloadAllButton.setVisible(false);
            sortButton.setVisible(false);
            moreButton.setVisible(false);
            deleteAllButton.setVisible(false);
        } else if (rightFrag instanceof ListingFragment) {
            nextButton.setVisible(false);
            markReadButton.setVisible(false);
            downloadAllButton.setVisible(true);
            sortButton.setVisible(true);
            moreButton.setVisible(false);
            deleteAllButton.setVisible(false);
        } else if (rightFrag != null) {
            throw new IllegalStateException("Unhandled fragment class " + rightFrag.getClass().toString());
        } else {
            // With no visible fragment every button is hidden.
            Log.e("WikiPageActivity", "topFragment class is null");
            nextButton.setVisible(false);
            markReadButton.setVisible(false);
            downloadAllButton.setVisible(false);
            sortButton.setVisible(false);
            moreButton.setVisible(false);
            deleteAllButton.setVisible(false);
        }
    }

    /**
     * Return the title of the article, if any
     */
    private String getTitleFromArticle(ArticleFragment frag) {
        // Prefers the full name from SCPList; if the URL is not in the list it falls back to the
        // page document's title, and returns null when neither exists.
        String title = null;
        SCP scp = SCPList.getScpByUrl(frag.currentURL.toString());
        if (scp != null) {
            title = scp.FullName;

        } else if (frag.pageDoc != null) {
            String pageTitle = frag.pageDoc.title();
            // Only the suffix text is removed, so a page title "Some Page - SCP Foundation"
            // becomes "Some Page " with its trailing space kept.
            pageTitle = pageTitle.replace("- SCP Foundation", "");

            title = pageTitle;
        }

        return title;
    }

    //----------------------------------------------------------------
    // Navigation Drawer methods
    //----------------------------------------------------------------

    private void selectItemFromDrawer(int position)
    {
        // Marks the tapped row as checked in the list, including divider rows.
        mDrawerList.setItemChecked(position, true);

        switch (position) {
            //Navigation menu options
            case 0:
                // Positions 0 to 6 open a series listing whose series_index equals the drawer
                // position.
                newListingFragment(0);
                break;
            case 1:
                newListingFragment(1);
                break;
            case 2:
                newListingFragment(2);
                break;
            case 3:
                newListingFragment(3);
                break;
            case 4:
                newListingFragment(4);
                break;
            case 5:
                newListingFragment(5);
                break;
            case 6:
                newListingFragment(6);
                break;

            case 7: // Library
                // Positions 7 to 12 open OtherPagesFragment with the category label as its
                // page_category argument, so these strings must match the categories that fragment
                // recognises.
                newOtherPagesFragment("Library");
                break;
            case 8: // Tales
                newOtherPagesFragment("Tales");
                break;
            case 9: // Canons
                newOtherPagesFragment("Canons");
                break;
            case 10: // Groups of Interest
                newOtherPagesFragment("Groups of Interest");
                break;
            case 11: // Background
                newOtherPagesFragment("Background");
                break;
            case 12: // Info Page
                newOtherPagesFragment("Info Pages");
                break;

            case 14: // Search SCPs

                // popup an alert-dialog to do the search with
                AlertDialog.Builder searchBuilder = new AlertDialog.Builder(this);
                searchBuilder.setTitle("Search for SCPs");

                // Set up the input
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                searchBuilder.setView(input);

                // Set up the buttons
                searchBuilder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String query = input.getText().toString();
                        if (query.length() > 0) {
                            newListingFragment(query);
                        } else {
                            Toast.makeText(WikiPageActivity.this, "Please enter at least 1 character", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                searchBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                searchBuilder.show();

                break;

            case 15: // Favorites
                // Favorites and downloaded lists replace the content and are added to the back
                // stack, so back returns to the previous screen.
                FavoritesFragment favFragment = new FavoritesFragment();
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.mainContent, favFragment);
                trans.addToBackStack(null);
                trans.commit();
                break;

            case 16: // Downloaded Articles
                DownloadedFragment downloadedFragment = new DownloadedFragment();
                FragmentTransaction trans1 = getSupportFragmentManager().beginTransaction();
                trans1.replace(R.id.mainContent, downloadedFragment);
                trans1.addToBackStack(null);
                trans1.commit();
                break;

            case 17: // Random SCP

                // get a random SCP
                Random random = new Random();
                // nextInt picks an index from 0 up to one less than the list size, so every SCP in
                // the list has the same chance.
                int randomNum = random.nextInt(SCPList.get().size());
                SCP randomSCP = SCPList.get().get(randomNum);

                ArticleFragment newFragment = new ArticleFragment();

                /*
                    In order to pass arguments to a Fragment, set up the
                    arguments and call Fragment.setArguments().
                    */
                Bundle fragmentArguments = new Bundle();
                fragmentArguments.putString("initial_url", randomSCP.fullURL);
                newFragment.setArguments(fragmentArguments);

                // The random article is opened like the initial one, under "initial_url", but this
                // time on the back stack.
                getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, newFragment).addToBackStack(null).commit();

                break;

            case 19: // Preferences
                // Returning from settings resumes this activity, and onResume then applies any new
                // theme.
                startActivity(new Intent(this, PreferencesActivity.class));
                break;

            case 20: // Privacy Policy
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacypolicies.com/privacy/view/PRIVACY_POLICY_ID")));
                break;

            case 21:
                // Position 21 only exists while ads are shown, because the "Remove ads" entry is
                // added only in that case.
                buyAdRemoval();
                break;
            // Divider rows at positions 13 and 18 do nothing except let the drawer close.
            case 13:
                // Divider, no action necessary
                break;
            case 18:
                // Divider, no action necessary
                break;
        }

        // Close the nav drawer
        mDrawerLayout.closeDrawer(mDrawerPane);
    }

    /**
     * Checks ownership first and starts a purchase only when the item is not owned. Any exception,
     * including the one thrown while mService is still null before the bind completes, ends in the
     * catch, which shows a connection toast.
     */
    private void buyAdRemoval()
    {

        Context context = this;
        try
        {
            // Billing API version 3 is asked for the owned in-app items of this package, then for
            // a buy intent for the "adremoval" SKU.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            ArrayList<String> mySkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "adremoval", "inapp", "asdf");

            int resultCode = buyIntentBundle.getInt("RESPONSE_CODE");
            // A result code of 7, or "adremoval" in the owned list, is treated as an earlier
            // purchase: the banner is hidden and the flag saved, without starting a purchase.
            if (resultCode == 7 || (mySkus != null && mySkus.contains("adremoval")))
            {
                Log.i("buyAdRemoval", "User already bought adremoval");
                bottomAdView.setVisibility(View.GONE);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.pref_removed_ads_key), true);
                editor.commit();
            }
            else if (resultCode == 0)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),0,0,0);
            }
            else throw new Exception("Unhandled error code: " + String.valueOf(resultCode));


        } catch (Exception e)
        {
            Toast.makeText(context, "Cannot connect to Google Play", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Opens a series listing; number is sent as series_index and the transaction joins the back
     * stack.
     */
    private void newListingFragment(int number)
    {

        ListingFragment newFragment = new ListingFragment();

        /*
        In order to pass arguments to a Fragment, set up the
        arguments and call Fragment.setArguments().
        */
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putInt("series_index", number); // pass the series index to the listing
        newFragment.setArguments(fragmentArguments);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.mainContent, newFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens a listing for a search; the query goes in as search_string instead of a series index.
     */
    private void newListingFragment(String query)
    {
        ListingFragment newFragment = new ListingFragment();

        /*
        In order to pass arguments to a Fragment, set up the
        arguments and call Fragment.setArguments().
        */
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putString("search_string", query);
        newFragment.setArguments(fragmentArguments);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.mainContent, newFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens a category page list; the label passed in becomes the page_category argument.
     */
    private void newOtherPagesFragment(String pageCategory)
    {
        OtherPagesFragment newOtherFrag = new OtherPagesFragment();

        /*
        In order to pass arguments to a Fragment, set up the
        arguments and call Fragment.setArguments().
        */
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putString("page_category", pageCategory);
        newOtherFrag.setArguments(fragmentArguments);

        getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, newOtherFrag).addToBackStack(null).commit();
    }


    /**
     * Loads the cached SCP list only when none is in memory, then sorts it by SCP's natural
     * ordering, which means SCP must implement Comparable.
     */
    private void initSCPList() throws IOException
    {
        if (SCPList.get() == null)
        {
            SCPList.loadFromCache(this);
            Collections.sort(SCPList.get());
        }
    }

    //----------------------------------------------------------------
    // Navigation drawer adapter
    //----------------------------------------------------------------

    class DrawerListAdapter extends BaseAdapter
    {
        Context mContext;
        ArrayList<String> mNavItems;

        public DrawerListAdapter(Context context, ArrayList<String> navItems) {
            mContext = context;
            mNavItems = navItems;
        }

        @Override
        public int getCount() {
            return mNavItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mNavItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id; clicks are dispatched by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // note: this method is called even when the Drawer is not visible

            View view;

            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            if (mNavItems.get(position).equals("DIVIDER")) {
                view = layoutInflater.inflate(R.layout.drawer_divider, null);
            } else {
                view = layoutInflater.inflate(R.layout.drawer_item, null);

            }

            // The divider layout may have no text view, so the lookup can return null and every
            // use below checks for it.
            TextView titleView = view.findViewById(R.id.drawer_item_text);
            if (titleView != null) {
                titleView.setText(mNavItems.get(position));
            }

            // set item background and text color
            String theme = Tools.theme;
            // Dark and OLED rows get their own backgrounds and share the dark text color; manila
            // changes only the background, and the light theme changes nothing, keeping the
            // layout's own colors.
            if (theme.equals(getString(R.string.pref_theme_dark)))
            {
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.dark_theme_drawer_background));
                if (titleView != null) {
                    titleView.setTextColor(ContextCompat.getColor(mContext, R.color.dark_theme_ui_text));
                }
            }
            else if (theme.equals(getString(R.string.pref_theme_oled)))
            {
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.oled_theme_drawer_background));
                if (titleView != null) {
                    titleView.setTextColor(ContextCompat.getColor(mContext, R.color.dark_theme_ui_text));
                }
            }
            else if (theme.equals(getString(R.string.pref_theme_manila)))
            {
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.manila_theme_drawer_background));
            }

            return view;
        }
    }
}
