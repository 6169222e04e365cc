/*
 * Shows the saved favorites as a tappable list that follows the app's colour theme. onCreateView,
 * and onResume when the theme has changed since the last build, start a DisplayList task. That
 * task builds a FavoritesListingAdapter from the keys of History.Favorites on a background thread,
 * then attaches it on the UI thread and scrolls back to the row that onPause saved in
 * listPosition. Tapping a title opens the article in an ArticleFragment on the back stack; tapping
 * the icon removes the entry and saves the change at once.
 */
package ca.pelriria.scpreader;

import android.content.Context;
import android.os.AsyncTask;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.pelriria.scpreader.utils.History;
import ca.pelriria.scpreader.utils.Tools;

import java.util.ArrayList;
import java.util.Map;

public class FavoritesFragment extends Fragment {
    /**
     * Theme that was last applied to this view; onResume compares it with the current preference
     * to decide whether to rebuild.
     */
    String currentTheme;
    /**
     * First visible row, saved in onPause and restored by DisplayList. It lives on the instance,
     * so it survives the view being re-created after Back.
     */
    int listPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorites_fragment, container, false);

        // Falls back to the static Tools.theme when no activity is attached. Themes other than the
        // three below keep the layout's own background.
        currentTheme = (getActivity() == null) ? Tools.theme : Tools.getTheme(getActivity());
        String theme = Tools.theme;

        if (theme.equals(getString(R.string.pref_theme_dark))) {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
        } else if (theme.equals(getString(R.string.pref_theme_oled))) {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
        } else if (theme.equals(getString(R.string.pref_theme_manila))) {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
        }

        getActivity().setTitle("Favorites");

        new DisplayList(view).execute();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here because a rebuild replaces the adapter, which would otherwise reset the
        // scroll to the top.
        listPosition = ((ListView) getView().findViewById(R.id.favorites_listing)).getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        if (isAdded() && getActivity() != null) {
            String theme = Tools.getTheme(getActivity());
            // Rebuilds only when the theme changed. The new adapter redraws every row with the new
            // Tools.theme colours and re-reads the favorites.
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
                // Updated after the rebuild starts, so the next resume compares against the theme
                // just applied.
                currentTheme = theme;
            }
        }
        super.onResume();
    }

    private void makeNewArticleFragment(String url) {
        ArticleFragment newFragment = new ArticleFragment();
        Bundle args = new Bundle();
        // Favorite keys are joined onto this fixed host prefix to form the article address passed
        // to ArticleFragment.
        args.putString("initial_url", "http://www.scp-wiki.net" + url);
        newFragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.mainContent, newFragment);
        // The back-stack entry lets Back return here; the view is re-created then, and
        // listPosition restores the scroll.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Holds its own copy of the favorite keys, taken once at construction in the map's iteration
     * order. Each row's title is looked up in History.Favorites by key when the row is drawn.
     */
    public class FavoritesListingAdapter extends BaseAdapter implements ListAdapter {
        private ArrayList<String> list = new ArrayList<String>();
        private Context context;

        int iconFavId;
        int iconUnfavId;

        public FavoritesListingAdapter(Context context) {
            this.context = context;

            for (Map.Entry<String, String> entry : History.Favorites.entrySet()) {
                list.add(entry.getKey());
            }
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
            // Rows are recycled, so the text, listeners, colours and icon below are set again on
            // every call; a reused row never keeps an earlier position's handler.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.favorites_listing, null);
            }

            TextView listItemText = view.findViewById(R.id.favorites_item_string);
            listItemText.setText(Html.fromHtml(History.Favorites.get(list.get(position))));

            // The listener captures this call's position; notifyDataSetChanged after a removal
            // redraws rows, so they are rebound to their new positions.
            listItemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeNewArticleFragment(list.get(position));
                }
            });

            // The light theme has no branch here, and manila changes only the background, so the
            // layout's text colour stays.
            if (Tools.theme.equals(getString(R.string.pref_theme_dark))) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
                listItemText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (Tools.theme.equals(getString(R.string.pref_theme_oled))) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
                listItemText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (Tools.theme.equals(getString(R.string.pref_theme_manila))) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
            }

            if (Tools.theme.equals(getString(R.string.pref_theme_dark)) || Tools.theme.equals(getString(R.string.pref_theme_oled))) {
                this.iconFavId = R.drawable.icon_fav_dark_theme;
                this.iconUnfavId = R.drawable.icon_unfav_dark_theme;
            } else {
                this.iconFavId = R.drawable.icon_fav;
                this.iconUnfavId = R.drawable.icon_unfav;
            }

            ImageView iconBtn = view.findViewById(R.id.fav_listing_fav_btn);

            // Every entry in this list is a favorite, so the filled icon is always shown.
            iconBtn.setImageResource(iconFavId);
            iconBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the entry from History and saves it first, then drops it from the
                    // local list. Removing shifts later rows down: removing position 1 from [a, b,
                    // c] leaves [a, c], with c now at 1, and the redraw rebinds the listeners to
                    // match.
                    History.removeFromFavorites(list.get(position));
                    History.commitFavorites(getActivity());

                    list.remove(position);
                    notifyDataSetChanged();
                }
            });

            return view;
        }

    }

    /**
     * Builds the adapter, which reads History.Favorites, in doInBackground. onPostExecute runs on
     * the UI thread, where the ListView inside the given root view can be changed safely.
     */
    private class DisplayList extends AsyncTask<Void, Void, FavoritesListingAdapter> {
        private View listView;

        public DisplayList(View listView) {
            this.listView = listView;
        }

        @Override
        protected FavoritesListingAdapter doInBackground(Void... params) {
            return new FavoritesListingAdapter(getActivity());
        }

        @Override
        protected void onPostExecute(FavoritesListingAdapter adapter) {
            ListView tableView = listView.findViewById(R.id.favorites_listing);
            tableView.setAdapter(adapter);
            // Position 0 is already the top, so the selection call is skipped.
            if (listPosition != 0) {
                tableView.setSelection(listPosition);
            }
        }
    }
}
