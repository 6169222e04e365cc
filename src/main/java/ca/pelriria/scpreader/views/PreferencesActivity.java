/*
 * Hosts the settings screen by loading PreferencesFragment into the prefs_activity container under
 * a toolbar whose back button closes the activity. ApplyTheme colours the toolbar, status bar and
 * content area for the stored theme. A listener on the default shared preferences reloads
 * PrefsController after every change and recreates the activity when the theme key changes, so
 * ApplyTheme runs again with the new choice. onDestroy unregisters that same listener.
 */
package ca.pelriria.scpreader.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.utils.PrefsController;
import ca.pelriria.scpreader.utils.Tools;

public class PreferencesActivity extends AppCompatActivity
{
    Toolbar toolbar;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and the
     * same instance must be passed to unregister in onDestroy.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsChangedListener;
    View mainPreferencesView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_activity);

        mainPreferencesView = findViewById(R.id.prefs_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Settings");

        toolbar.setNavigationOnClickListener((v) -> finish());

        // Must come after toolbar and mainPreferencesView are assigned, since ApplyTheme sets
        // colours and the navigation icon on both.
        ApplyTheme();

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.prefs_activity, new PreferencesFragment())
                .commit();

        // Fires for every key, so PrefsController is reloaded on any change, not only on a theme
        // change.
        prefsChangedListener = (SharedPreferences prefs, String key) ->
        {
            //load the preferences
            PrefsController.loadPrefs(getBaseContext());
            if (getString(R.string.pref_theme_key).equals(key))
            {
                // Recreating reruns onCreate, which calls ApplyTheme again and picks up the newly
                // saved theme.
                recreate();
            }
        };

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(prefsChangedListener);
    }

    @Override
    public void onDestroy()
    {
        PreferenceManager.getDefaultSharedPreferences(this)
                         .unregisterOnSharedPreferenceChangeListener(prefsChangedListener);

        super.onDestroy();
    }

    private void ApplyTheme()
    {
        int _toolbarBgColor = R.color.light_theme_toolbar_background;
        int _contentBgColor = R.color.light_theme_content_background;
        int _titleTextColor = R.color.light_theme_ui_text;
        int _toolbarIcon = R.drawable.icon_back_light_theme_36;
        int _theme = R.style.AppTheme;

        // Dark and OLED share the dark text colour, back icon and DarkTheme style; the OLED branch
        // below then replaces only the two background colours. Manila keeps the light text, icon
        // and style but uses its own backgrounds. Any other value keeps the light defaults.
        if (PrefsController.getThemeNullSafe(this).equals(getString(R.string.pref_theme_dark)) ||
            PrefsController.getThemeNullSafe(this).equals(getString(R.string.pref_theme_oled)) )
        {
            _toolbarBgColor = R.color.dark_theme_toolbar_background;
            _contentBgColor = R.color.dark_theme_content_background;
            _titleTextColor = R.color.dark_theme_ui_text;
            _toolbarIcon = R.drawable.icon_back_dark_theme_36;
            _theme = R.style.DarkTheme;
        }

        if (PrefsController.getThemeNullSafe(this).equals(getString(R.string.pref_theme_oled)))
        {
            _toolbarBgColor = R.color.oled_theme_toolbar_background;
            _contentBgColor = R.color.oled_theme_content_background;
        }
        else if (PrefsController.getThemeNullSafe(this).equals(getString(R.string.pref_theme_manila)))
        {
            _toolbarBgColor = R.color.manila_theme_toolbar_background;
            _contentBgColor = R.color.manila_theme_content_background;
        }

        mainPreferencesView.setBackgroundColor(ContextCompat.getColor(this, _contentBgColor));
        // The status bar gets the toolbar colour passed through Tools.darkenColor with a factor of
        // 0.27, so it always follows the toolbar colour of the active theme.
        int statusBarColor = Tools.darkenColor(ContextCompat.getColor(this, _toolbarBgColor), 0.27f);
        getWindow().setStatusBarColor(statusBarColor);

        toolbar.setNavigationIcon(_toolbarIcon);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, _toolbarBgColor));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, _titleTextColor));

        //set theme
        setTheme(_theme);
    }
}
