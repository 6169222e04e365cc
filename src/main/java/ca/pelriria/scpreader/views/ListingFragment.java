/*
 * Shows one SCP series or a set of search results as a scrollable list, with read and favorite
 * toggles on each row, and opens an article when a row is tapped. onCreateView reads the arguments
 * to choose series mode (series_index of 0 or more) or search mode, then starts DisplayList.
 * DisplayList's background step builds an SCPListingAdapter from SCPListController.list() by
 * filtering and optionally reordering, and its UI step attaches the adapter and restores the saved
 * scroll position. The fields seriesIndex, searchString and currentSortType steer that build, so
 * they must be set before execute(); onResume and ReorderList re-run the same task to rebuild.
 */
package ca.pelriria.scpreader.views;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.scp.SCP;
import ca.pelriria.scpreader.scp.SCPListController;
import ca.pelriria.scpreader.userData.FavoritesListController;
import ca.pelriria.scpreader.userData.ReadListController;
import ca.pelriria.scpreader.utils.ListSortType;
import ca.pelriria.scpreader.utils.PrefsController;
import ca.pelriria.scpreader.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class ListingFragment extends Fragment {

    /**
     * Theme the view was last styled with; onResume compares it to the current preference to
     * decide whether to restyle and rebuild.
     */
    String currentTheme;
    /**
     * Series number counted from zero, or -1 when the fragment was opened for a search; the
     * adapter checks it to choose between range filtering and text matching.
     */
    int seriesIndex;
    String searchString;
    ListSortType currentSortType = ListSortType.SEQUENTIAL;
    /**
     * First visible row saved in onPause; zero means nothing to restore, so a rebuild then leaves
     * the list at the top.
     */
    int listPosition = 0;

    //A reference to the sorted list
    public ArrayList<SCP> SCPlist = new ArrayList<>();

    /**
     * Filtering and sorting over the whole article list run in doInBackground, off the main
     * thread, and the adapter is attached on the main thread in onPostExecute. Each execute()
     * creates a fresh adapter from the current fields, so the same task serves both the first load
     * and every rebuild.
     */
    private class DisplayList extends AsyncTask<Void, Void, SCPListingAdapter> {
        private final View listView;

        //View container is required to get the list views
        public DisplayList(View listView){
            this.listView = listView;
        }

        @Override
        protected SCPListingAdapter doInBackground(Void... voids) {
            // getActivity() becomes the adapter's Context, which getView later uses to obtain the
            // layout inflater for rows.
            return new SCPListingAdapter(SCPListController.list(), getActivity());
        }

        @Override
        protected void onPostExecute(SCPListingAdapter adapter) {
            ListView list = listView.findViewById(R.id.main_scp_listing);
            list.setAdapter(adapter);

            // setSelection puts the saved row at the top: leaving while row 40 was first visible
            // stores 40, and the next build jumps back to it.
            if (listPosition != 0) list.setSelection(listPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Set up listing fragment view
        View rootView = inflater.inflate(R.layout.listing_fragment, container, false);
        // Falls back to the static PrefsController.theme when no activity is attached, so onResume
        // still has a value to compare against.
        currentTheme = (getActivity() == null) ? PrefsController.theme : PrefsController.getThemeNullSafe(getActivity());

        String theme = PrefsController.getThemeNullSafe(getActivity());

        // Only dark, OLED and Manila get an explicit background here; any other theme keeps
        // whatever the layout defines.
        if (theme.equals(getString(R.string.pref_theme_dark))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
        } else if (theme.equals(getString(R.string.pref_theme_oled))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
        } else if (theme.equals(getString(R.string.pref_theme_manila))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
        }

        Bundle args = getArguments();
        // A missing key yields -1, which selects search mode; in that mode the adapter calls
        // toLowerCase on searchString, so search_string has to be supplied.
        seriesIndex = args.getInt("series_index", -1);
        if (seriesIndex >= 0) {
            // Series numbers shown to the user start at one: index 2 is passed to
            // Tools.toRomanNumeral as 3.
            getActivity().setTitle("SCP Series " + Tools.toRomanNumeral(seriesIndex+1));
        } else {
            searchString = args.getString("search_string");
            getActivity().setTitle("Search Results");
        }

        // The view is returned before the list is filled; rows appear when the task finishes.
        new DisplayList(rootView).execute();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fragment instance survives on the back stack, so this saved row lets the list reopen
        // at the same place after a rebuild or a return from an opened article.
        ListView list = getView().findViewById(R.id.main_scp_listing);
        listPosition = list.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        // getString and getView below need an attached host, so the restyle is skipped while
        // detached.
        if (isAdded() && getActivity() != null) {
            String theme = PrefsController.getThemeNullSafe(getActivity());
            // Restyles only when the theme changed since the view was last styled; unlike
            // onCreateView, this also handles the light theme, so switching back from a dark theme
            // resets the background.
            if (!currentTheme.equals(theme)) {
                if (theme.equals(getString(R.string.pref_theme_dark))) {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
                } else if (theme.equals(getString(R.string.pref_theme_oled))) {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
                } else if (theme.equals(getString(R.string.pref_theme_manila))) {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
                } else {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_theme_content_background));
                }
                // Row icons and colours are chosen inside getView, so the adapter is rebuilt to
                // redraw every row in the new theme.
                new DisplayList(getView()).execute();
                currentTheme = theme;
            }
        }
        super.onResume();
    }


    /**
     * Holds this build's filtered and ordered copy of the articles and draws each row, reading the
     * fragment's fields and the read and favorite stores as it goes.
     */
    public class SCPListingAdapter extends BaseAdapter implements ListAdapter {
        // Array holding the SCP information to generate the list with
        private final ArrayList<SCP> list = new ArrayList<>();
        private final Context context;

        // Icon IDs
        int iconReadId;
        /**
         * These drawable IDs are reassigned on every getView call from PrefsController.theme, so
         * the icons follow the theme at draw time rather than at construction.
         */
        int iconUnreadId;
        int iconFavId;
        int iconUnfavId;

        //class ids
        int classIconSafe;
        int classIconEuclid;
        int classIconKeter;
        int classIconThaumiel;
        int classIconEsoteric;
        int classIconNeutralized;

        /**
         * The constructor only reads the incoming list; matches are copied into this.list, so
         * reordering affects only this adapter. Under RATING, the list is sorted by rating in
         * descending order; Integer.compare avoids subtraction overflow, so unrated articles,
         * stored as Integer.MIN_VALUE, land after every rated one.
         */
        public SCPListingAdapter(ArrayList<SCP> list, Context context) {
            //Copy the list based on series or search results
            this.context = context;

            if (seriesIndex >= 0) {
                // Get only articles that fall within the relevant series
                int firstItem = seriesIndex * 1000;
                int lastItem = firstItem + 1000;
                for (SCP scp : list) {
                    if ((scp.index >= firstItem) && (scp.index < lastItem)) {
                        this.list.add(scp);
                    }
                }
            } else {
                //Get only articles that match the search string
                for (SCP scp : list) {
                    // Matching ignores case and hits either the full name or the start of any tag,
                    // because the tags string puts a semicolon before each entry: searching "ket"
                    // matches ";keter;". An empty search string matches every article.
                    if (scp.fullName.toLowerCase().contains(searchString.toLowerCase())
                            || scp.tags.toLowerCase().contains(";" + searchString.toLowerCase())) {
                        this.list.add(scp);
                    }
                }
            }

            // After generating a list, reorder might be necessary if the user has changed
            // the sorting type
            if (currentSortType == ListSortType.UNREAD_FIRST) {
                // Set unread items first, read items second. Both in chronological order
                ArrayList<SCP> toRemove = new ArrayList<>();

                // collect read items without altering list
                for (SCP scp : this.list) {
                    // Read items are collected first because removing from this.list inside its
                    // own for-each loop would throw ConcurrentModificationException.
                    if (ReadListController.IsRead(scp.fullURL)) {
                        toRemove.add(scp);
                    }
                }

                // remove read items and add back in to list (now at end, preserving chronological order)
                for (SCP scp : toRemove) {
                    // Removing each read item and re-appending it in turn moves read items to the
                    // end while keeping both groups in their previous order: [A read, B, C read,
                    // D] becomes [B, D, A, C].
                    this.list.remove(scp);
                    this.list.add(scp);
                }
            } else if (currentSortType == ListSortType.RATING) {
                // Sort list based on rating
                Collections.sort(this.list, (a, b) -> Integer.compare(b.rating, a.rating));
            }

            //Update reference list
            SCPlist = this.list;
        }

        /**
         * Counts only this build's filtered list.
         */
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int pos) {
            return list.get(pos);
        }

        //Fpr whatever reason this is necessary to implement
        @Override
        public long getItemId(int position) {
            // Every row reports id 0; BaseAdapter reports ids as not stable by default, so
            // ListView does not depend on them.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //inflate the layout for each list view row
            if (convertView == null) {
                // A row is inflated only when ListView has no recycled view to offer; otherwise
                // the old row is reused and the fields below overwrite it.
                convertView = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.scp_listing, null);
            }

            LinearLayout infoContainer = convertView.findViewById(R.id.list_item_info_container);
            // The listener is replaced on every bind, so a recycled row opens the article for its
            // current position.
            infoContainer.setOnClickListener(v -> makeNewArticleFragment(list.get(position).fullURL));


            // Set the themed drawables based on theme
            // Dark and OLED themes use the same icons
            if (PrefsController.theme.equals(getString(R.string.pref_theme_dark))
                    || PrefsController.theme.equals(getString(R.string.pref_theme_oled))) {
                // white icons and themed coloured icons
                iconReadId = R.drawable.icon_read_dark_theme;
                iconUnreadId = R.drawable.icon_unread_dark_theme;
                iconFavId = R.drawable.icon_fav_dark_theme;
                iconUnfavId = R.drawable.icon_unfav_dark_theme;
                classIconSafe = R.drawable.class_safe_dark_theme;
                classIconEuclid = R.drawable.class_euclid_dark_theme;
                classIconKeter = R.drawable.class_keter_dark_theme;
                classIconThaumiel = R.drawable.class_thaumiel_dark_theme;
                classIconEsoteric = R.drawable.class_esoteric_dark_theme;
                classIconNeutralized = R.drawable.class_neutralized_dark_theme;
            } else {
                // Black icons for elements that share with "Manila" and "Light" themes
                iconReadId = R.drawable.icon_read;
                iconUnreadId = R.drawable.icon_unread;
                iconFavId = R.drawable.icon_fav;
                iconUnfavId = R.drawable.icon_unfav;
                classIconSafe = R.drawable.class_safe;
                classIconEuclid = R.drawable.class_euclid;
                classIconKeter = R.drawable.class_keter;
                classIconThaumiel = R.drawable.class_thaumiel;
                classIconEsoteric = R.drawable.class_esoteric;
                classIconNeutralized = R.drawable.class_neutralized;
            }

            String classText;

            int classIconId;
            // Tags are matched with semicolons on both sides so only whole tags count. The checks
            // run in a fixed order: an article tagged both neutralized and safe shows as
            // Neutralized, and one with none of these tags gets a transparent icon and "None".
            String tags = list.get(position).tags;
            if (tags.contains(";neutralized;")) {
                classIconId = classIconNeutralized;
                classText = "Neutralized";
            } else if (tags.contains(";safe;")) {
                classIconId = classIconSafe;
                classText = "Safe";
            } else if (tags.contains(";euclid;")) {
                classIconId = classIconEuclid;
                classText = "Euclid";
            } else if (tags.contains(";keter;")) {
                classIconId = classIconKeter;
                classText = "Keter";
            } else if (tags.contains(";thaumiel;")) {
                classIconId = classIconThaumiel;
                classText = "Thaumiel";
            } else {
                classIconId = android.R.color.transparent;
                classText = "None";
            }

            // Getting the view of the rating for this object, setting unrated to ?
            String rating;
            // Integer.MIN_VALUE marks an unrated article and is shown as a question mark instead
            // of the number.
            if (list.get(position).rating != Integer.MIN_VALUE) {
                rating = "Rating: " + String.valueOf(list.get(position).rating);
            } else {
                rating = "Rating: ?";
            }
            TextView rateText = convertView.findViewById(R.id.list_item_rating);
            rateText.setText(rating);

            // Setting the text for the SCP list item
            // setting to HTML (for italicization and link support)
            TextView t = convertView.findViewById(R.id.list_item_string);
            // Html.fromHtml renders markup in the name, such as italics.
            t.setText(Html.fromHtml(list.get(position).fullName));

            ImageView class_icon = convertView.findViewById(R.id.class_icon);
            class_icon.setImageResource(classIconId);

            // setup tooltip if possible
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // View tooltips exist only from API 26, hence the version check.
                class_icon.setTooltipText("Containment class: " + classText);
            }

            // Set colours for all background/text based on theme
            if (PrefsController.theme.equals(getString(R.string.pref_theme_dark))) {
                // dark theme background and textviews
                convertView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
                t.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
                rateText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (PrefsController.theme.equals(getString(R.string.pref_theme_oled))) {
                // OLED theme colours, same text colour as dark theme
                convertView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
                t.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
                rateText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (PrefsController.theme.equals(getString(R.string.pref_theme_manila))) {
                // Manila theme, background only
                convertView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
            }

            // Getting the read button and setting icon
            final ImageView readBtn = convertView.findViewById(R.id.read_btn);
            // The icon shows the stored read state at bind time; the listener below checks the
            // store again rather than relying on the icon.
            if (ReadListController.IsRead(list.get(position).fullURL)) {
                readBtn.setImageResource(iconReadId);
            } else {
                readBtn.setImageResource(iconUnreadId);
            }

            // Set up button press behaviour
            readBtn.setOnClickListener(view -> {
                // position is captured at bind time and the listener is reset on each bind, so a
                // recycled row toggles the article it currently shows.
                SCP target = list.get(position);
                if (ReadListController.IsRead(target.fullURL)) {
                    //IsRead -> remove
                    //Change Icon
                    ReadListController.removeFromRead(target.fullURL);
                    readBtn.setImageResource(iconUnreadId);
                } else {
                    //Is not in read list yet, add to readlist
                    //Change Icon
                    ReadListController.addToRead(target.fullURL);
                    readBtn.setImageResource(iconReadId);
                }
                // Each toggle is persisted immediately through the activity.
                ReadListController.commit(getActivity());
            });

            // Repeating the process for favorites
            final ImageView favBtn = convertView.findViewById(R.id.fav_btn);
            // Same pattern as the read button, except that adding a favorite also stores the
            // article's full name alongside its URL.
            if (FavoritesListController.IsInFavorites(list.get(position).fullURL)) {
                favBtn.setImageResource(iconFavId);
            } else {
                favBtn.setImageResource(iconUnfavId);
            }

            favBtn.setOnClickListener(view -> {
                SCP target = list.get(position);
                if (FavoritesListController.IsInFavorites(target.fullURL)) {
                    //In favorites -> remove
                    //Change Icon
                    FavoritesListController.removeFromFavorites(target.fullURL);
                    favBtn.setImageResource(iconUnfavId);
                } else {
                    //Not in favorites yet, add to favorites
                    //Change Icon
                    FavoritesListController.addToFavorites(target.fullURL, target.fullName);
                    favBtn.setImageResource(iconFavId);
                }
                FavoritesListController.commit(getActivity());
            });


            return convertView;
        }
    }

    // Reorder and rebuild lists
    public void ReorderList(ListSortType t) {
        // Only the sort type changes; the task rebuilds from the full list with the same series or
        // search filter rather than reordering SCPlist.
        currentSortType = t;
        // getView() is the fragment's root, which the task searches for the list view.
        new DisplayList(getView()).execute();
    }

    //Create a new ArticleFragment to preview the scp
    private void makeNewArticleFragment(String url) {
        // Opens the article in place of this listing; the back stack entry lets Back return here,
        // where onCreateView rebuilds the list and listPosition restores the scroll.
        ArticleFragment next = new ArticleFragment();
        Bundle args = new Bundle();
        // The article's address is handed over under the "initial_url" key.
        args.putString("initial_url", url);
        next.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.mainContent, next);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
