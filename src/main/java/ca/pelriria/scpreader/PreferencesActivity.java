/*
 * Hosts the settings screen. It colours its own toolbar, status bar and background from the stored
 * theme, places PreferencesFragment in the content area, and watches the default shared
 * preferences. A change to the theme key calls recreate(), so onCreate and ApplyTheme run again
 * with the new value. onDestroy removes the listener from the instance being torn down.
 */
package ca.pelriria.scpreader;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import ca.pelriria.scpreader.utils.Tools;

public class PreferencesActivity extends AppCompatActivity {
    View mainPreferencesView;

    Toolbar toolbar;

    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly, and because
     * onDestroy must unregister this same object.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_activity);

        mainPreferencesView = findViewById(R.id.prefs_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Settings");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon closes the settings screen.
                finish();
            }
        });

        // Must follow the findViewById and setSupportActionBar calls, since it colours the toolbar
        // and the root view they set up.
        ApplyTheme();

        getFragmentManager().beginTransaction().replace(
                R.id.prefs_activity, new PreferencesFragment()).commit();

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Runs for every changed key, before the theme check.
                Tools.getSharedPrefs(getBaseContext());
                if (key.equals(getString(R.string.pref_theme_key))) {
                    recreate();
                }
            }
        };

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onDestroy() {
        // An instance torn down by recreate() or finish() no longer reacts to preference changes.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    private void ApplyTheme() {
        int theme;
        int contentViewBG;
        int statusBarColor;
        int uiTextColorID;
        int overscrollArrowDrawable;

        // Dark and OLED share the dark style, text colour and back icon; manila and any other
        // value take the light ones.
        if (Tools.getTheme(this).equals(getString(R.string.pref_theme_dark)) ||
                Tools.getTheme(this).equals(getString(R.string.pref_theme_oled))) {
            theme = R.style.DarkTheme;
            contentViewBG = R.color.dark_theme_content_background;
            statusBarColor = R.color.dark_theme_toolbar_background;
            uiTextColorID = R.color.dark_theme_ui_text;
            overscrollArrowDrawable = R.drawable.icon_back_dark_theme_36;
        } else {// Default to the light theme
            theme = R.style.AppTheme;
            contentViewBG = R.color.light_theme_content_background;
            statusBarColor = R.color.light_theme_toolbar_background;
            uiTextColorID = R.color.light_theme_ui_text;
            overscrollArrowDrawable = R.drawable.icon_back_light_theme_36;
        }

        // This second pass overrides only the two colours. For manila, the light style, text and
        // icon stay, while the background and toolbar take the manila colours.
        if (Tools.getTheme(this).equals(getString(R.string.pref_theme_oled))) {
            contentViewBG = R.color.oled_theme_content_background;
            statusBarColor = R.color.oled_theme_toolbar_background;
        } else if (Tools.getTheme(this).equals(getString(R.string.pref_theme_manila))) {
            contentViewBG = R.color.manila_theme_content_background;
            statusBarColor = R.color.manila_theme_toolbar_background;
        }
        mainPreferencesView.setBackgroundColor(ContextCompat.getColor(this, contentViewBG));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colouring the status bar needs API 21; the bar gets the toolbar colour passed
            // through Tools.darkenColor with a factor of 0.27.
            int darkenedColor = Tools.darkenColor(ContextCompat.getColor(this, statusBarColor), 0.27f);
            getWindow().setStatusBarColor(darkenedColor);
        }

        toolbar.setNavigationIcon(overscrollArrowDrawable);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, statusBarColor));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, uiTextColorID));

        setTheme(theme);
    }
}
