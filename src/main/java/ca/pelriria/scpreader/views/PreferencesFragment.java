/*
 * Builds the settings list from an XML resource and attaches click handlers for the changelog, a
 * list-cache update check, and export and import of user data. Export and import open a system
 * document picker. onActivityResult tells the two results apart by request code, streams the data
 * as UTF-8 text through the content resolver and ExportHelper, and then shows a toast, a restart
 * dialog or an error dialog. The update check shows a cancellable progress dialog while
 * SCPListController checks asynchronously. It then reports counts computed by getDifferences from
 * the list taken before and after the check. The summary of the last-check preference is filled
 * from a timestamp stored in shared preferences.
 */
package ca.pelriria.scpreader.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.UpdateListCacheTask;
import ca.pelriria.scpreader.scp.SCP;
import ca.pelriria.scpreader.scp.SCPListController;
import ca.pelriria.scpreader.userData.ExportHelper;
import ca.pelriria.scpreader.utils.Tools;

import de.cketti.library.changelog.ChangeLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

public class PreferencesFragment extends PreferenceFragment
{
    private static final String LOGTAG = "PreferencesFragment";

    /**
     * The two request codes must differ, because onActivityResult uses them to tell which picker
     * returned.
     */
    private static final int EXPORT_REQUEST_CODE = 10;
    private static final int IMPORT_REQUEST_CODE = 11;

    /**
     * Kept so the progress dialog's Cancel button can cancel the task that is running; each new
     * check replaces it.
     */
    private UpdateListCacheTask updateListCacheTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_screen);

        Preference changeLogPref = getPreferenceScreen().findPreference(getString(R.string.view_changelog_token));
        changeLogPref.setOnPreferenceClickListener((p) ->
        {
            ChangeLog cl = new ChangeLog(getActivity());
            cl.getFullLogDialog().show();
            // Returning false marks the click as not consumed, so default preference handling
            // still runs.
            return false;
        });

        Preference lastScpListUpdateCheckPref = getPreferenceScreen().findPreference(getString(R.string.pref_last_list_cache_update_check));
        lastScpListUpdateCheckPref.setOnPreferenceClickListener((p) ->
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Checking for updates ...");

            ProgressBar progressBar = new ProgressBar(getActivity());
            progressBar.setIndeterminate(true);
            progressBar.setPadding(20, progressBar.getPaddingTop(), 20, progressBar.getPaddingBottom());
            builder.setView(progressBar);
            DialogInterface.OnClickListener onClickListener = (dialog, i) ->
            {
                // Guards against a task that was never started or is already cancelled;
                // cancel(true) also asks for the running work to be interrupted.
                if (updateListCacheTask != null && !updateListCacheTask.isCancelled())
                {
                    updateListCacheTask.cancel(true);
                }

                dialog.cancel();
            };
            builder.setNegativeButton("Cancel", onClickListener);
            final AlertDialog dialog = builder.create();
            dialog.show();

            // The update swaps in the new list before the callback runs, so the old one is kept here
            ArrayList<SCP> listBeforeUpdate = SCPListController.list();

            // The callback receives a result with a success flag, either the new SCP list in
            // result.scps or an error message, and closes the progress dialog first in both cases.
            updateListCacheTask = SCPListController.checkForCacheUpdateAsync(getActivity(), r ->
            {
                dialog.cancel();
                if (r.success)
                {
                    AlertDialog.Builder successBuilder = new AlertDialog.Builder(getActivity());
                    successBuilder.setTitle("Update successful");

                    // The array holds removed, unchanged and added counts at indices 0, 1 and 2.
                    // The format string below prints index 2 first, then 0, then 1.
                    int[] statistics = getDifferences(listBeforeUpdate, r.result.scps);

                    successBuilder.setMessage(r.result.scps.size() - SCPListController.list().size() + " new entries added.");
                    successBuilder.setMessage(String.format("%d added, %d deleted, %d updated SCPs.", statistics[2], statistics[0], statistics[1]));
                    successBuilder.setPositiveButton("OK", (d, i) ->
                    {
                        d.cancel();
                    });
                    successBuilder.show();
                }
                else
                {
                    AlertDialog.Builder failureBuilder = new AlertDialog.Builder(getActivity());
                    failureBuilder.setTitle("Update failed");
                    failureBuilder.setMessage(r.error);
                    failureBuilder.setPositiveButton("OK", (d, i) ->
                    {
                        d.cancel();
                    });
                    failureBuilder.show();
                }
            });

            //re-set the last updated time
            setLastScpListUpdateSummary();

            return false;
        });

        Preference exportUserDataPref = getPreferenceScreen().findPreference(getString(R.string.pref_export_user_data));
        exportUserDataPref.setOnPreferenceClickListener((p) ->
        {
            // Uses a local yyyyMMdd_HHmmss stamp, giving a name such as
            // SCP_Reader_<stamp>.backup.txt. It is only the suggested title; the user can rename
            // it in the picker.
            String fileName = "SCP_Reader_" + currentTimeAsStringFilenameFriendly() + ".backup.txt";


            // CREATE_DOCUMENT lets the user choose where to save. The returned URI arrives in
            // onActivityResult, and CATEGORY_OPENABLE limits the picker to URIs that can be opened
            // as streams.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);

            startActivityForResult(intent, EXPORT_REQUEST_CODE);

            return false;
        });

        Preference importUserDataPref = getPreferenceScreen().findPreference(getString(R.string.pref_import_user_data));
        importUserDataPref.setOnPreferenceClickListener((p) ->
        {
            // Wrapped in a chooser so the user can pick which app provides the backup, filtered to
            // plain text.
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.setType("text/plain");

            Intent chooser = Intent.createChooser(getContentIntent, "Select backup file");

            startActivityForResult(chooser, IMPORT_REQUEST_CODE);

            return false;
        });

        setLastScpListUpdateSummary();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed picker returns a non-OK result and does nothing, so data is only
        // read once the result is OK.
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }

        switch(requestCode)
        {
            case EXPORT_REQUEST_CODE:
                Uri exportFileUri = data.getData();
                Log.i(LOGTAG, "Exporting user data to " + exportFileUri);

                try
                {
                    // Any exception is logged and shown in a dialog, and the return skips the
                    // success toast.
                    writeUserData(exportFileUri);
                }
                catch(Exception e)
                {
                    Log.e(LOGTAG, "Export user data failed", e);
                    displayImportExportError(e, false);
                    return;
                }

                Toast.makeText(getContext(), "Export successful", Toast.LENGTH_SHORT).show();

                break;
            case IMPORT_REQUEST_CODE:
                Uri importFileUri = data.getData();
                Log.i(LOGTAG, "Importing user data from " + importFileUri);

                try
                {
                    importUserData(importFileUri);
                }
                catch(Exception e)
                {
                    Log.e(LOGTAG, "Import user data failed", e);
                    displayImportExportError(e, true);
                    return;
                }

                //display a completion message, wait for user to press OK and then restart the app so the changes will be displayed
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Import successful");
                builder.setMessage("Import successful. The app will now restart.");
                builder.setPositiveButton("OK", (dialog, id) ->
                {
                    dialog.cancel();
                    //restart the app
                    Tools.restartApp(getContext());
                });

                builder.show();

                break;
        }
    }

    /**
     * Builds the title and message from isImport and appends the exception's message after a blank
     * line.
     */
    private void displayImportExportError(Exception e, boolean isImport)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle((isImport ? "Import" : "Export") + " error");
        builder.setMessage(
            "Unable to " + (isImport ? "import" : "export") + " user data. The following error occurred:\n\n" +
            e.getMessage());
        builder.setPositiveButton("OK", (d, i) ->
        {
            d.cancel();
        });

        builder.show();
    }

    private void setLastScpListUpdateSummary()
    {
        Preference lastScpListUpdateCheckPref = findPreference(getString(R.string.pref_last_list_cache_update_check));
        long lastCheck = getPreferenceScreen().getSharedPreferences().getLong(getString(R.string.pref_last_list_cache_update_check), getResources().getInteger(R.integer.pref_last_list_cache_update_check_default));
        // A stored value of 0, as well as the integer-resource default when nothing is stored if
        // that default is 0, is shown as Never; any other value is formatted as a local date and
        // time.
        lastScpListUpdateCheckPref.setSummary("Last checked " + ((lastCheck == 0) ? "Never" : convertTimestampToText(lastCheck)));
    }

    private void writeUserData(Uri uri) throws IOException
    {
        String userData = ExportHelper.exportUserData();
        // Try-with-resources closes the stream even when the write throws. The exception still
        // reaches onActivityResult, which reports it.
        try (OutputStream stream = getContext().getContentResolver().openOutputStream(uri)) {
            IOUtils.write(userData, stream, StandardCharsets.UTF_8);
        }
    }

    private void importUserData(Uri uri) throws Exception
    {
        // The whole file is read into memory as one UTF-8 string before ExportHelper parses it,
        // and any failure propagates to onActivityResult.
        try (InputStream stream = getContext().getContentResolver().openInputStream(uri)) {
            String userData = IOUtils.toString(stream, StandardCharsets.UTF_8);
            ExportHelper.importUserData(userData, getContext());
        }
    }

    private static String convertTimestampToText(long timestampMillis)
    {
        Date date = new Date(timestampMillis);
        // Uses the device locale's default date-time style in the default time zone.
        DateFormat timeFormat = DateFormat.getDateTimeInstance();
        timeFormat.setTimeZone(TimeZone.getDefault());
        return timeFormat.format(date);
    }

    private static String currentTimeAsStringFilenameFriendly()
    {
        // The pattern has no colons or slashes, so the result can be used inside a file name.
        final DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        format.setTimeZone(TimeZone.getDefault());

        return format.format(new Date());
    }

    /**
     * Compares two lists and returns the number of items removed, unchanged and added, respectively
     * @param oldList the old list
     * @param newList the new list
     * @return counts of removed, unchanged and added items
     */
    private static int[] getDifferences(Collection<SCP> oldList, Collection<SCP> newList)
    {
        int[] result = new int[3];

        // Copying into sets counts duplicates once, and membership depends on SCP's equals and
        // hashCode.
        Set<SCP> oldSet = new HashSet<>(oldList);
        Set<SCP> newSet = new HashSet<>(newList);

        HashSet<SCP> removed = new HashSet<>(oldSet);
        removed.removeAll(newSet);
        // For example, with old {A, B, C} and new {B, C, D, E}, removed is {A}, so result[0] is 1.
        result[0] = removed.size();

        HashSet<SCP> unchanged = new HashSet<>(oldSet);
        // Old minus removed leaves the items present in both lists: {B, C} in the example, so
        // result[1] is 2.
        unchanged.removeAll(removed);
        result[1] = unchanged.size();

        HashSet<SCP> added = new HashSet<>(newSet);
        // New minus old leaves {D, E} in the example, so result[2] is 2, and the dialog reads "2
        // added, 1 deleted, 2 updated SCPs."
        added.removeAll(oldSet);

        result[2] = added.size();

        return result;
    }
}
