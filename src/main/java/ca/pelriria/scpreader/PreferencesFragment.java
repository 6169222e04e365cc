/*
 * Builds the settings screen from the preference_screen XML and makes its changelog entry open the
 * library's full change log dialog when clicked.
 */
package ca.pelriria.scpreader;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import de.cketti.library.changelog.ChangeLog;

public class PreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_screen);

        // Show the full changelog when its preference is clicked
        getPreferenceScreen().findPreference(getString(R.string.view_changelog_token))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ChangeLog cl = new ChangeLog(getActivity());
                        cl.getFullLogDialog().show();
                        // Returning false reports the click as not handled, so the default
                        // preference handling still runs.
                        return false;
                    }
                });
    }
}
