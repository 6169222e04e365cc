/*
 * Lists SCP entries for one numbered series, or those matching a search term. The fragment's
 * "series_index" argument picks the mode; when it is missing, "search_string" supplies the term. A
 * DisplayList task filters and sorts SCPList.get() into a new SCPListingAdapter on a background
 * thread, then attaches it on the UI thread and restores the row that onPause saved. The task runs
 * on view creation, on resume after a theme change, and from ReorderList. Each row shows a class
 * icon, a rating and a title, plus read and favorite toggles that update History and save it
 * immediately.
 */
package ca.pelriria.scpreader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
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

import ca.pelriria.scpreader.utils.History;
import ca.pelriria.scpreader.utils.SCPList;
import ca.pelriria.scpreader.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListingFragment extends Fragment {
    /**
     * Kept on the instance, so the chosen order is reapplied on every rebuild, including after the
     * view is re-created.
     */
    ListSortType currentSortType = ListSortType.SEQUENTIAL;
    String currentTheme;
    int listPosition = 0;
    /**
     * Last filtered and sorted list, assigned by the adapter constructor. Not to be confused with
     * the SCPList utility, whose get() supplies the unfiltered entries.
     */
    ArrayList<SCP> SCPlist = new ArrayList<>();
    ArrayList<String> toolbarTitleStrings = new ArrayList<>();

    /**
     * 0 to 6 selects a series; -1 means search mode, which uses searchString instead.
     */
    int seriesIndex;
    String searchString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listing_fragment, container, false);
        currentTheme = (getActivity() == null) ? Tools.theme : Tools.getTheme(getActivity());

        String theme = Tools.getTheme(getActivity());

        if (theme.equals(getString(R.string.pref_theme_dark))) {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
        } else if (theme.equals(getString(R.string.pref_theme_oled))) {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
        } else if (theme.equals(getString(R.string.pref_theme_manila))) {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
        }

        // Indexed by seriesIndex, so 0 gives "SCP Series I"; the seven titles match adapter cases
        // 0 to 6. They are appended on each view creation, but lookups read only the first seven.
        toolbarTitleStrings.add("SCP Series I");
        toolbarTitleStrings.add("SCP Series II");
        toolbarTitleStrings.add("SCP Series III");
        toolbarTitleStrings.add("SCP Series IV");
        toolbarTitleStrings.add("SCP Series V");
        toolbarTitleStrings.add("SCP Series VI");
        toolbarTitleStrings.add("SCP Series VII");

        // Arguments must be set before the view is created. A missing "series_index" yields -1 and
        // selects search mode.
        Bundle args = getArguments();

        seriesIndex = args.getInt("series_index", -1);

        if (seriesIndex != -1) {
            getActivity().setTitle(toolbarTitleStrings.get(seriesIndex));
        } else {
            // The adapter lower-cases this term while filtering, so search mode relies on it being
            // present.
            searchString = args.getString("search_string");
            getActivity().setTitle("Search Results");
        }

        new DisplayList(view).execute();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved so a rebuild from onResume or ReorderList can scroll back to where the user was.
        listPosition = ((ListView) getView().findViewById(R.id.main_scp_listing)).getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        if (isAdded() && getActivity() != null) {
            String theme = Tools.getTheme(getActivity());
            // Rebuilds only on a theme change; the new adapter redraws rows with the new
            // Tools.theme colours. The light branch resets a background that another theme may
            // have set earlier.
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

                new DisplayList(getView()).execute();
                currentTheme = theme;
            }
        }

        super.onResume();
    }

    /**
     * The type must be stored before the rebuild, because the adapter constructor reads
     * currentSortType. The fragment's view must already exist, since getView() is passed to the
     * task.
     */
    public void ReorderList(ListSortType sortType) {
        currentSortType = sortType;
        new DisplayList(getView()).execute();
    }

    private void makeNewArticleFragment(String url) {
        ArticleFragment newFragment = new ArticleFragment();
        Bundle args = new Bundle();
        // The entry's fullURL is passed unchanged, unlike FavoritesFragment, which adds a host
        // prefix.
        args.putString("initial_url", url);
        newFragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.mainContent, newFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Filters and sorts in its constructor, which runs on DisplayList's background thread, then
     * draws rows that reflect the current theme and History state.
     */
    public class SCPListingAdapter extends BaseAdapter implements ListAdapter {
        private ArrayList<SCP> list = new ArrayList<SCP>();
        private Context context;

        /**
         * These icon fields are reassigned on every getView call to match the theme. The click
         * listeners read them when clicked, so they use the latest ids.
         */
        int iconReadId;
        int iconUnreadId;

        int iconFavId;
        int iconUnfavId;

        int classIconSafe;
        int classIconEuclid;
        int classIconKeter;
        int classIconThaumiel;
        int classIconEsoteric;
        int classIconNeutralized;

        public SCPListingAdapter(ArrayList<SCP> inList, Context context) {
            this.context = context;

            // In search mode, an entry matches if its name contains the term, ignoring case, or if
            // its tags contain ";" plus the term, which matches a tag starting with it. For
            // example, "ket" matches tags containing ";keter;". Any index outside -1 to 6 leaves
            // the list empty.
            switch (seriesIndex) {
                case -1:
                    for (SCP an : inList) {
                        if (an.FullName.toLowerCase().contains(searchString.toLowerCase()) ||
                                an.tags.toLowerCase().contains(";" + searchString.toLowerCase())) {
                            list.add(an);
                        }
                    }
                    break;
                case 0:
                    for (SCP an : inList) {
                        if (an.index > 0 && an.index <= 999) {
                            this.list.add(an);
                        }
                    }
                    break;
                // Each case n from 1 keeps indices n*1000 to n*1000+999 inclusive; for example,
                // case 1 keeps 1000 to 1999.
                case 1:
                    for (SCP an : inList) {
                        if (an.index > 999 && an.index <= 1999) {
                            this.list.add(an);
                        }
                    }
                    break;
                case 2:
                    for (SCP an : inList) {
                        if (an.index > 1999 && an.index <= 2999) {
                            this.list.add(an);
                        }
                    }
                    break;
                case 3:
                    for (SCP an : inList) {
                        if (an.index > 2999 && an.index <= 3999) {
                            this.list.add(an);
                        }
                    }
                    break;
                case 4:
                    for (SCP an : inList) {
                        if (an.index > 3999 && an.index <= 4999) {
                            this.list.add(an);
                        }
                    }
                    break;
                case 5:
                    for (SCP an : inList) {
                        if (an.index > 4999 && an.index <= 5999) {
                            this.list.add(an);
                        }
                    }
                    break;
                case 6:
                    for (SCP an : inList) {
                        if (an.index > 5999 && an.index <= 6999) {
                            this.list.add(an);
                        }
                    }
                    break;
            }

            // Moves read entries to the end while keeping the order within each group. For
            // example, [A(read), B, C(read), D] becomes [B, D, A, C]. Read entries are collected
            // first because removing from this list inside its own for-each loop would throw
            // ConcurrentModificationException.
            if (currentSortType == ListSortType.UNREAD_FIRST) {
                ArrayList<SCP> readList = new ArrayList<>();

                for (SCP a : this.list) {
                    if (History.IsRead(a.fullURL)) {
                        readList.add(a);
                    }
                }

                for (SCP a : readList) {
                    this.list.remove(a);
                    this.list.add(a);
                }
            } else if (currentSortType == ListSortType.RATING) {
                // Sorts by descending score by swapping the arguments to Integer.compare. The sort
                // is stable, so ties keep their series order, and unknown scores
                // (Integer.MIN_VALUE) sink to the bottom. SEQUENTIAL skips sorting and keeps the
                // filtered input order.
                Collections.sort(list, new Comparator<SCP>() {
                    @Override
                    public int compare(SCP lhs, SCP rhs) {
                        return Integer.compare(rhs.score, lhs.score);
                    }
                });
            }

            // Assigns the same list object to the fragment field, not a copy.
            SCPlist = list;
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
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused, so every field and listener below is reset for this
            // position.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.scp_listing, null);
            }

            LinearLayout infoContainer = view.findViewById(R.id.list_item_info_container);
            // Only the info area opens the article, so taps on the read and favorite buttons don't
            // navigate.
            infoContainer.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View arg0) {
                    makeNewArticleFragment(list.get(position).fullURL);
                }
            });

            if (Tools.theme.equals(getString(R.string.pref_theme_dark)) || Tools.theme.equals(getString(R.string.pref_theme_oled))) {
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

            int classIconId;
            String tags = list.get(position).tags;
            String classString;

            // The first matching tag wins, and neutralized is checked first, so an entry tagged
            // both ";neutralized;" and ";keter;" shows as Neutralized. The semicolons on both
            // sides mean ";safe;" does not match a tag such as ";unsafe;".
            if (tags.contains(";neutralized;")) {
                classIconId = classIconNeutralized;
                classString = "Neutralized";
            } else if (tags.contains(";safe;")) {
                classIconId = classIconSafe;
                classString = "Safe";
            } else if (tags.contains(";euclid;")) {
                classIconId = classIconEuclid;
                classString = "Euclid";
            } else if (tags.contains(";keter;")) {
                classIconId = classIconKeter;
                classString = "Keter";
            } else if (tags.contains(";thaumiel;")) {
                classIconId = classIconThaumiel;
                classString = "Thaumiel";
            } else {
                // A transparent resource clears any class icon left from a recycled row.
                classIconId = android.R.color.transparent;
                classString = "None";
            }

            ImageView ivClass = view.findViewById(R.id.class_icon);
            ivClass.setImageResource(classIconId);

            // setTooltipText exists only from API 26 (Android O), so older devices get no tooltip.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ivClass.setTooltipText("Containment class: " + classString);
            }

            // Integer.MIN_VALUE marks an unknown score and shows as "Rating: ?"; a score of 42
            // shows as "Rating: 42".
            String ratingString = (list.get(position).score != Integer.MIN_VALUE) ? "Rating: " + String.valueOf(list.get(position).score) : "Rating: " + "?";
            TextView ratingView = view.findViewById(R.id.list_item_rating);
            ratingView.setText(ratingString);

            TextView listItemText = view.findViewById(R.id.list_item_string);
            listItemText.setText(Html.fromHtml(list.get(position).FullName));

            // The light theme keeps the layout's default colours, and manila changes only the
            // background.
            if (Tools.theme.equals(getString(R.string.pref_theme_dark))) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
                listItemText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
                ratingView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (Tools.theme.equals(getString(R.string.pref_theme_oled))) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
                listItemText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
                ratingView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (Tools.theme.equals(getString(R.string.pref_theme_manila))) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
            }

            ImageView readBtn = view.findViewById(R.id.read_btn);

            // The initial icon reflects the read state in History when the row is drawn.
            if (History.IsRead(list.get(position).fullURL)) {
                readBtn.setImageResource(iconReadId);
            } else {
                readBtn.setImageResource(iconUnreadId);
            }

            // Reads the state at click time, flips it, updates only this icon, then saves. The
            // list is not re-sorted, so UNREAD_FIRST order refreshes only on the next rebuild.
            readBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SCP a = list.get(position);

                    if (History.IsRead(a.fullURL)) {
                        History.removeFromRead(a.fullURL);
                        readBtn.setImageResource(iconUnreadId);
                    } else {
                        History.addToRead(a.fullURL);
                        readBtn.setImageResource(iconReadId);
                    }

                    History.commitRead(getActivity());
                }
            });

            ImageView favBtn = view.findViewById(R.id.fav_btn);

            if (History.IsInFavorites(list.get(position).fullURL)) {
                favBtn.setImageResource(iconFavId);
            } else {
                favBtn.setImageResource(iconUnfavId);
            }

            // Favorites are keyed by fullURL, with FullName as the value; FavoritesFragment shows
            // that value as the title and uses the key to open the article.
            favBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SCP a = list.get(position);

                    if (History.IsInFavorites(a.fullURL)) {
                        History.removeFromFavorites(a.fullURL);
                        favBtn.setImageResource(iconUnfavId);
                    } else {
                        History.addToFavorites(a.fullURL, a.FullName);
                        favBtn.setImageResource(iconFavId);
                    }

                    History.commitFavorites(getActivity());
                }
            });

            return view;
        }

    }

    /**
     * Filtering and sorting happen in doInBackground through the adapter constructor.
     * onPostExecute attaches the result on the UI thread.
     */
    private class DisplayList extends AsyncTask<Void, Void, SCPListingAdapter> {
        private View listView;

        public DisplayList(View listView) {
            this.listView = listView;
        }

        @Override
        protected SCPListingAdapter doInBackground(Void... params) {
            return new SCPListingAdapter(SCPList.get(), getActivity());
        }

        @Override
        protected void onPostExecute(SCPListingAdapter adapter) {
            ListView tableView = listView.findViewById(R.id.main_scp_listing);
            tableView.setAdapter(adapter);
            // Position 0 is already the top, so the selection call is skipped.
            if (listPosition != 0) {
                tableView.setSelection(listPosition);
            }
        }
    }
}
