/*
 * Shows downloaded articles in a list and lets the user open or delete them. DisplayList builds a
 * sorted DownloadedListingAdapter from History.Downloaded off the UI thread, then attaches it and
 * restores the scroll position that onPause saved. Tapping a row opens an ArticleFragment. The
 * delete button calls removeArticle, after a confirmation dialog when Tools.promptDeletion is set.
 * onResume recolors the view and rebuilds the list only when the theme has changed since the last
 * build.
 */
package ca.pelriria.scpreader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

import ca.pelriria.scpreader.utils.History;
import ca.pelriria.scpreader.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.apache.commons.io.FileUtils;

///// This fragment is used for the Downloads Tab
public class DownloadedFragment extends Fragment {
    /**
     * Theme in effect when the list was last built. onResume compares against it to decide whether
     * to recolor and rebuild.
     */
    String currentTheme;
    /**
     * First visible row, saved in onPause and restored by DisplayList. 0 means the top, so no
     * selection is set.
     */
    int listPosition = 0;

    final String LOGTAG = "DownloadedFragment";
    // Constructor
    public DownloadedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.downloaded_fragment, container, false);
        // Tools.getTheme reads the current setting when an activity is attached; otherwise the
        // cached Tools.theme is used.
        currentTheme = (getActivity() == null) ? Tools.theme : Tools.getTheme(getActivity());

        // Background follows Tools.theme. The light theme has no branch here and keeps the
        // layout's own background.
        String currentTheme = Tools.theme;
        if (currentTheme.equals(getString(R.string.pref_theme_dark))){
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
        } else if (currentTheme.equals(getString(R.string.pref_theme_oled))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
        } else if (currentTheme.equals(getString(R.string.pref_theme_manila))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
        }
        getActivity().setTitle("Downloaded Articles");
        // The list is built asynchronously, so the view is returned before any rows appear.
        new DisplayList(rootView).execute();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved so that a rebuild after returning shows the same rows.
        listPosition = ((ListView)getView().findViewById(R.id.downloaded_listing)).getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        // Only a theme change triggers recoloring and a rebuild, because each row's colors and
        // delete icon are set when getView binds it.
        if (isAdded() && (getActivity() != null)) {
            String theme = Tools.getTheme(this.getActivity());
            if (!currentTheme.equals(theme)) {
                if (theme.equals(getString(R.string.pref_theme_dark))) {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
                } else if (theme.equals(getString(R.string.pref_theme_oled))) {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
                } else if (theme.equals(getString(R.string.pref_theme_manila))) {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
                } else { // light theme or default
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_theme_content_background));
                }

                new DisplayList(getView()).execute();
                currentTheme = theme;
            }
        }
        super.onResume();
    }

    /////// Custom Methods

    public void reloadList() {
        // Needs the fragment's view to exist, because DisplayList looks up the list inside it. It
        // rereads and re-sorts History.Downloaded.
        new DisplayList(getView()).execute();
    }

    private void makeNewArticleFragment(String url) {
        // Creation of new Fragment
        ArticleFragment newArticle = new ArticleFragment();
        Bundle newArticleBundle = new Bundle();
        newArticleBundle.putString("initial_url", "http://www.scp-wiki.net" + url);
        newArticle.setArguments(newArticleBundle);

        // Replace current fragment with new one
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.mainContent, newArticle);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Deletes <root>/webcache/<path>, with the root chosen by the SD card setting, the same layout
     * BulkDLService writes into. Files are deleted first, so if that throws, the History entry
     * stays and the row remains listed.
     */
    private void removeArticle(String path) throws IOException, IllegalArgumentException {
        String prefixPath = "webcache/";

        Tools.getSharedPrefs(getContext());
        File rootDirPath;
        if (Tools.saveToSDCard) {
            rootDirPath = getActivity().getExternalFilesDir(null);
        } else {
            rootDirPath = getActivity().getFilesDir();
        }

        File targ = new File(rootDirPath, prefixPath + path);
        Log.i(LOGTAG, "Deleting directory " + targ.getAbsolutePath());
        FileUtils.deleteDirectory(targ);

        // The entry is removed and committed so the stored list matches what is on disk.
        History.removeFromDownloaded(path);
        History.commitDownloaded(getActivity());

    }

    /////// Inner Classes
    private class DisplayList extends AsyncTask<Void, Void, DownloadedListingAdapter> {
        /**
         * Root view that contains the list, not the ListView itself.
         */
        private View listView;

        // Constructor that receives the View
        public DisplayList(View v) {
            this.listView = v;
        }

        @Override
        protected DownloadedListingAdapter doInBackground(Void... unused) {
            // Copying and sorting the entries happens here, off the UI thread.
            return new DownloadedListingAdapter(getActivity());
        }

        @Override
        protected void onPostExecute(DownloadedListingAdapter adapter) {
            // Runs on the UI thread: attaches the adapter and restores the saved scroll position.
            ListView favList = listView.findViewById(R.id.downloaded_listing);
            favList.setAdapter(adapter);

            if (listPosition != 0) {
                favList.setSelection(listPosition);
            }
        }
    }

    /**
     * Rows are History.Downloaded entries, mapping a relative path to a display name, copied and
     * sorted once at construction. Later History changes appear only when a new adapter is built.
     */
    public class DownloadedListingAdapter extends BaseAdapter implements ListAdapter {
        private ArrayList<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>();
        private Context context;
        int iconDeleteId;

        public DownloadedListingAdapter(Context context) {
            this.context = context;
            for (Map.Entry<String, String> map : History.Downloaded.entrySet()) {
                list.add(map);
            }
            Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    // sort by SCP number
                    if (o1.getValue().startsWith("SCP-") && o2.getValue().startsWith("SCP-")) {
                        int o1int;
                        int o2int;
                        try {
                            o1int = extractInt(o1.getValue().substring(4, 8));
                            o2int = extractInt(o2.getValue().substring(4, 8));
                        } catch (Exception e) { // fall back on lexically sorting in case unforeseen circumstances happen
                            Log.e(LOGTAG, "Error when sorting " + o1.getValue() + " " + o2.getValue(), e);
                            return o1.getValue().compareTo(o2.getValue());
                        }
                        return o1int - o2int;
                    }
                    // Any pair where either name lacks the "SCP-" prefix sorts in plain string
                    // order.
                    return o1.getValue().compareTo(o2.getValue());
                }

                int extractInt(String s) {
                    // Removes non-digits, e.g. "173 " → "173". A slice with no digits gives 0.
                    String num = s.replaceAll("\\D", "");
                    // return 0 if no digits found
                    return num.isEmpty() ? 0 : Integer.parseInt(num);
                }
            });
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int pos) {
            return list.get(pos);
        }

        public long getItemId(int pos) {
            // list items have no id
            return 0;
        }

        /**
         * Recycled rows are rebound in full: text, listeners, colors and icon are set on every
         * call, and the listeners capture this row's position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.downloaded_listing, null);
            }
            //Handle TextView and display string from your list
            TextView listItemText = view.findViewById(R.id.downloaded_item_string);
            // The display name is looked up again by key and rendered as HTML.
            listItemText.setText(Html.fromHtml(History.Downloaded.get(list.get(position).getKey())));


            //Handle button click here
            listItemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keys are stored without a leading slash, so one is added for
                    // makeNewArticleFragment.
                    makeNewArticleFragment("/" + list.get(position).getKey());
                }
            });

            // Dark and OLED share the dark text color, while manila changes only the background.
            if (Tools.theme.equals(getString(R.string.pref_theme_dark))) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
                listItemText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (Tools.theme.equals(getString(R.string.pref_theme_oled))) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
                listItemText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (Tools.theme.equals(getString(R.string.pref_theme_manila))) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
            }

            // Change the delete icon.
            if (Tools.theme.equals(getString(R.string.pref_theme_dark)) || Tools.theme.equals(getString(R.string.pref_theme_oled))) {
                iconDeleteId = R.drawable.icon_delete_dark_theme;
            } else {
                // pref_theme_light || pref_theme_manila
                iconDeleteId = R.drawable.icon_delete_light_theme;
            }

            //Handle Delete Button press
            ImageView deleteArticleBtn = view.findViewById(R.id.del_listing_fav_btn);
            deleteArticleBtn.setImageResource(iconDeleteId);
            deleteArticleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tools.getSharedPrefs(getContext());
                    // Tools.promptDeletion decides between asking for confirmation first and
                    // deleting at once.
                    if (Tools.promptDeletion) {
                        // Confirmation Dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Are you sure you want to delete this article from storage?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The row is dropped from the adapter only after removeArticle
                                    // succeeds. On failure a toast is shown and the row stays.
                                    removeArticle(list.get(position).getKey());
                                    list.remove(position);
                                    notifyDataSetChanged();
                                } catch (IOException | IllegalArgumentException e) {
                                    Log.e(LOGTAG, e.toString());
                                    Toast.makeText(getActivity(), "Unable to delete article. Is SD card plugged in?", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        builder.setNeutralButton("Yes, don't ask again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The prompt preference is turned off before deleting, and it
                                // stays off even if the deletion then fails.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                editor.putBoolean(getString(R.string.pref_prompt_deletion_key), false);
                                editor.commit();
                                try {
                                    removeArticle(list.get(position).getKey());
                                    list.remove(position);
                                    notifyDataSetChanged();
                                } catch (IOException | IllegalArgumentException e) {
                                    Log.e(LOGTAG, e.toString());
                                    Toast.makeText(getActivity(), "Unable to delete article. Is SD card plugged in?", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    } else {
                        // With no prompt, this follows the same delete-then-drop sequence as the
                        // dialog's Yes.
                        try {
                            removeArticle(list.get(position).getKey());
                            list.remove(position);
                            notifyDataSetChanged();
                        } catch (IOException | IllegalArgumentException e) {
                            Log.e(LOGTAG, e.toString());
                            Toast.makeText(getActivity(), "Unable to delete article. Is SD card plugged in?", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            return view;
        }
    }
}
