/*
 * Shows the articles recorded by DownloadedListController as a sorted, theme-coloured list.
 * Tapping a title opens it in an ArticleFragment, and the delete icon removes the article's cached
 * files and its record. Each rebuild runs a DisplayList task: it creates a
 * DownloadedListingAdapter off the UI thread, which copies and sorts the controller's entries,
 * then attaches it on the UI thread and restores the scroll row saved in onPause. onResume
 * rebuilds only when the stored theme differs from currentTheme, so the rows pick up new colours.
 * A row is dropped from the adapter only after removeArticle has succeeded.
 */
package ca.pelriria.scpreader.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.userData.DownloadedListController;
import ca.pelriria.scpreader.userData.model.DownloadedArticle;
import ca.pelriria.scpreader.utils.PrefsController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

/**
 * A fragment displaying downloaded articles as a listing.
 */
public class DownloadedFragment extends Fragment {
    final String LOGTAG = "DownloadedFragment";
    /**
     * Theme in effect when the view was built or last recoloured; onResume compares against it to
     * decide whether anything needs redoing.
     */
    String currentTheme;
    /**
     * First visible row saved in onPause and restored after each rebuild; 0 means the top, and
     * then no selection call is made.
     */
    int listPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.downloaded_fragment, container, false);

        currentTheme = getActivity() == null ? PrefsController.theme : PrefsController.getThemeNullSafe(getActivity());
        // Only the dark, OLED and manila themes set a colour here; any other theme keeps the
        // background defined in the layout.
        if (PrefsController.theme.equals(getString(R.string.pref_theme_dark))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
        } else if (PrefsController.theme.equals(getString(R.string.pref_theme_oled))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
        } else if (PrefsController.theme.equals(getString(R.string.pref_theme_manila))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
        }
        getActivity().setTitle("Downloaded Articles");
        // The list stays empty until the task's onPostExecute attaches the adapter.
        new DisplayList(rootView).execute();
        return rootView;
    }

    public void onPause() {
        super.onPause();
        // Saves the scroll row so the next DisplayList run can put the list back where the user
        // left it.
        listPosition = ((ListView) getView().findViewById(R.id.downloaded_listing)).getFirstVisiblePosition();
    }

    public void onResume() {
        if (isAdded() && getActivity() != null) {
            String newTheme = PrefsController.getThemeNullSafe(getActivity());
            // Nothing is redone while the theme is unchanged. On a change, the background is
            // repainted, with light as the fallback, and the adapter is rebuilt so each row's
            // getView reads the new theme.
            if (!currentTheme.equals(newTheme)) {
                if (newTheme.equals(getString(R.string.pref_theme_dark))) {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
                } else if (newTheme.equals(getString(R.string.pref_theme_oled))) {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
                } else if (newTheme.equals(getString(R.string.pref_theme_manila))) {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
                } else {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_theme_content_background));
                }
                new DisplayList(getView()).execute();
                currentTheme = newTheme;
            }
        }
        super.onResume();
    }

    /**
     * Rebuilds the list from the controller's current entries, keeping the saved scroll row.
     */
    public void reloadList() {
        new DisplayList(getView()).execute();
    }

    /**
     * Its constructor copies and sorts every downloaded entry, so the adapter is built on a
     * background thread and attached on the UI thread; listView is the fragment's root view, which
     * contains the downloaded_listing ListView.
     */
    private class DisplayList extends AsyncTask<Void, Void, DownloadedListingAdapter> {
        private final View listView;

        public DisplayList(View listView) {
            this.listView = listView;
        }

        @Override
        protected DownloadedListingAdapter doInBackground(Void... params) {
            return new DownloadedListingAdapter(getActivity());
        }

        protected void onPostExecute(DownloadedListingAdapter adapter) {
            ListView listViewObj = listView.findViewById(R.id.downloaded_listing);
            listViewObj.setAdapter(adapter);
            if (listPosition != 0)
                listViewObj.setSelection(listPosition);
        }
    }

    /**
     * Holds its own sorted copy of the downloaded entries. A delete removes the entry from both
     * this copy and the controller, so the row disappears without a rebuild.
     */
    public class DownloadedListingAdapter extends BaseAdapter implements ListAdapter {
        private final ArrayList<DownloadedArticle> list = new ArrayList<>();
        private final Context context;
        int iconDeleteId;

        public DownloadedListingAdapter(Context context) {
            this.context = context;
            list.addAll(DownloadedListController.Downloaded.values());
            // Titles starting with "SCP-" come before all others. Two such titles are ordered by
            // the number read from the four characters after the prefix, and every other pair by
            // plain string order.
            list.sort(new Comparator<DownloadedArticle>() {
                @Override
                public int compare(DownloadedArticle lhs, DownloadedArticle rhs) {
                    boolean lhsIsSCPItem = lhs.title.startsWith("SCP-");
                    boolean rhsIsSCPItem = rhs.title.startsWith("SCP-");
                    if (lhsIsSCPItem && !rhsIsSCPItem) {
                        return -1;
                    } else if (!lhsIsSCPItem && rhsIsSCPItem) {
                        return 1;
                    } else if (lhsIsSCPItem && rhsIsSCPItem) {
                        try {
                            // Non-digits in the four characters are dropped: "SCP-173 - The
                            // Sculpture" gives "173 ", which becomes 173, while "SCP-1000" gives
                            // 1000, so 173 sorts first; "SCP-10000" also yields 1000.
                            Integer lhsSCPNum = extractInt(lhs.title.substring(4, 8));
                            Integer rhsSCPNum = extractInt(rhs.title.substring(4, 8));
                            return lhsSCPNum - rhsSCPNum;
                        } catch (Exception e) {
                            Log.w(LOGTAG, "Error when sorting " + lhs.title + " " + rhs.title, e);
                            return lhs.title.compareTo(rhs.title);
                        }
                    } else {
                        return lhs.title.compareTo(rhs.title);
                    }
                }

                // Keeps only the digits and joins them, so "0-4x" becomes "04" and parses to 4.
                int extractInt(String s) {
                    String num = s.replaceAll("\\D", "");

                    // return 0 if no digits found
                    return num.isEmpty() ? 0 : Integer.parseInt(num);
                }
            });
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int pos) {
            return list.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0, so rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views can be recycled, so everything below resets the text, colours, icon and
            // listeners rather than assuming a fresh row.
            View v = convertView;
            if (v == null) {
                final LayoutInflater layoutInflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(R.layout.downloaded_listing, null);
            }
            TextView titleText = v.findViewById(R.id.downloaded_item_string);
            titleText.setText(Html.fromHtml(list.get(position).title));
            titleText.setOnClickListener(v1 -> {
                makeNewArticleFragment("/" + list.get(position).url);
            });

            // The text colour changes only for dark and OLED; manila and any other theme keep the
            // layout's text colour.
            if (PrefsController.theme.equals(getString(R.string.pref_theme_dark))) {
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
                titleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (PrefsController.theme.equals(getString(R.string.pref_theme_oled))) {
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
                titleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (PrefsController.theme.equals(getString(R.string.pref_theme_manila))) {
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
            }

            // Dark and OLED get the dark-theme delete icon; every other theme gets the light one.
            if (PrefsController.theme.equals(getString(R.string.pref_theme_dark)) ||
                    PrefsController.theme.equals(getString(R.string.pref_theme_oled))) {
                iconDeleteId = R.drawable.icon_delete_dark_theme;
            } else {
                iconDeleteId = R.drawable.icon_delete_light_theme;
            }

            ImageView deleteBtn = v.findViewById(R.id.del_listing_fav_btn);
            deleteBtn.setImageResource(iconDeleteId);
            deleteBtn.setOnClickListener(v1 -> {
                // Preferences are reloaded on each tap, so a "don't ask again" choice made earlier
                // takes effect at once.
                PrefsController.loadPrefs(getContext());
                if (PrefsController.promptDeletion) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setTitle("Are you sure you want to delete this article from storage?");

                    dialogBuilder.setPositiveButton("Yes", (dialog, id) -> {
                        try {
                            // removeArticle runs first. If it throws, the catch leaves both the
                            // copy and the row in place and shows a toast instead.
                            removeArticle(list.get(position).url);
                            list.remove(position);
                            notifyDataSetChanged();
                        } catch (IOException | IllegalArgumentException e) {
                            Log.e(LOGTAG, e.toString());
                            Toast.makeText(getActivity(), "Unable to delete article. Is SD card plugged in?",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                    // Turns the prompt off with a synchronous commit before deleting, so the next
                    // tap's loadPrefs reads promptDeletion as false.
                    dialogBuilder.setNeutralButton("Yes, don't ask again", (dialog, id) -> {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .edit();
                        editor.putBoolean(getString(R.string.pref_prompt_deletion_key), false);
                        editor.commit();
                        try {
                            removeArticle(list.get(position).url);
                            list.remove(position);
                            notifyDataSetChanged();
                        } catch (IOException | IllegalArgumentException e) {
                            Log.e(LOGTAG, e.toString());
                            Toast.makeText(getActivity(), "Unable to delete article. Is SD card plugged in?",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                    dialogBuilder.setNegativeButton("No", (dialog, id) -> {
                        dialog.cancel();
                    });

                    dialogBuilder.show();
                } else {
                    // With prompting off, the delete happens at once, with the same failure
                    // handling as the dialog buttons.
                    try {
                        removeArticle(list.get(position).url);
                        list.remove(position);
                        notifyDataSetChanged();
                    } catch (IOException | IllegalArgumentException e) {
                        Log.e(LOGTAG, e.toString());
                        Toast.makeText(getActivity(), "Unable to delete article. Is SD card plugged in?",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });

            return v;
        }
    }

    /**
     * Opens the given site path as an ArticleFragment in the mainContent container; the back stack
     * entry lets Back return to this list.
     */
    private void makeNewArticleFragment(String url) {
        ArticleFragment articleFragment = new ArticleFragment();
        Bundle bundle = new Bundle();
        bundle.putString("initial_url", "https://scp-wiki.wikidot.com" + url);
        articleFragment.setArguments(bundle);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace whatever is in the mainContent view with this fragment,
        // and add the transaction to the back stack
        transaction.replace(R.id.mainContent, articleFragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Deletes the directory webcache/<url> under external or internal app storage, chosen by the
     * freshly loaded saveToSDCard preference, then removes and persists the record.
     * deleteDirectory runs first, so if it throws, the record stays.
     */
    private void removeArticle(String url) throws IOException, IllegalArgumentException {
        PrefsController.loadPrefs(getContext());
        File rootDir = PrefsController.saveToSDCard ? getActivity().getExternalFilesDir(null) : getActivity().getFilesDir();
        File deleteDir = new File(rootDir, "webcache/" + url);

        Log.i(LOGTAG, "Deleting directory " + deleteDir.getAbsolutePath());
        FileUtils.deleteDirectory(deleteDir);

        DownloadedListController.removeFromDownloaded(url);
        DownloadedListController.commit(getActivity());
    }
}
