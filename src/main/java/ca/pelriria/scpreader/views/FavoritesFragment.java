/*
 * Shows the entries of FavoritesListController as a theme-coloured list, in which tapping a title
 * opens the article and the favourite icon unfavourites it. A DisplayList task builds a
 * FavoritesListingAdapter off the UI thread and attaches it on the UI thread, restoring the row
 * saved in onPause. onResume rebuilds only when the theme has changed. Rows keep the controller's
 * iteration order without sorting, and unfavouriting updates and persists the controller, then
 * drops the row from the adapter's own copy.
 */
package ca.pelriria.scpreader.views;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.userData.FavoritesListController;
import ca.pelriria.scpreader.userData.model.FavoritedArticle;
import ca.pelriria.scpreader.utils.PrefsController;

import java.util.ArrayList;

/**
 * A fragment displaying a favorites list.
 */
public class FavoritesFragment extends Fragment {
    /**
     * Theme in effect when the view was built or last recoloured, compared against in onResume.
     */
    String currentTheme;
    /**
     * First visible row saved in onPause and restored after each rebuild; 0 skips the selection
     * call.
     */
    int listPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.favorites_fragment, container, false);

        currentTheme = getActivity() == null ? PrefsController.theme : PrefsController.getThemeNullSafe(getActivity());
        // Only the dark, OLED and manila themes set a colour here; any other theme keeps the
        // layout's background.
        if (PrefsController.theme.equals(getString(R.string.pref_theme_dark))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
        } else if (PrefsController.theme.equals(getString(R.string.pref_theme_oled))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
        } else if (PrefsController.theme.equals(getString(R.string.pref_theme_manila))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
        }
        getActivity().setTitle("Favorites");
        new DisplayList(rootView).execute();
        return rootView;
    }

    public void onPause() {
        super.onPause();
        // Saves the scroll row so the next rebuild returns to it.
        listPosition = ((ListView) getView().findViewById(R.id.favorites_listing)).getFirstVisiblePosition();
    }

    public void onResume() {
        if (isAdded() && getActivity() != null) {
            String newTheme = PrefsController.getThemeNullSafe(getActivity());
            // Nothing is redone while the theme is unchanged. On a change, the background is
            // repainted, with light as the fallback, and the list is rebuilt so the rows take the
            // new colours.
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
     * Builds the adapter in the background and attaches it to the favorites_listing view inside
     * the given root on the UI thread.
     */
    private class DisplayList extends AsyncTask<Void, Void, FavoritesListingAdapter> {
        private final View listView;

        public DisplayList(View listView) {
            this.listView = listView;
        }

        @Override
        protected FavoritesListingAdapter doInBackground(Void... params) {
            return new FavoritesListingAdapter(getActivity());
        }

        protected void onPostExecute(FavoritesListingAdapter adapter) {
            ListView listViewObj = listView.findViewById(R.id.favorites_listing);
            listViewObj.setAdapter(adapter);
            if (listPosition != 0) {
                listViewObj.setSelection(listPosition);
            }
        }
    }

    /**
     * Holds its own copy of the favourites, in the order the controller's map yields them.
     */
    public class FavoritesListingAdapter extends BaseAdapter implements ListAdapter {
        private final ArrayList<FavoritedArticle> list = new ArrayList<FavoritedArticle>();
        private final Context context;
        int iconFavId;
        int iconUnfavId;

        public FavoritesListingAdapter(Context context) {
            this.context = context;
            list.addAll(FavoritesListController.Favorites.values());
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
            // Row views can be recycled, so text, colours, icon and listeners are set again on
            // every call.
            View v = convertView;
            if (v == null) {
                final LayoutInflater layoutInflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(R.layout.favorites_listing, null);
            }
            TextView titleText = v.findViewById(R.id.favorites_item_string);
            titleText.setText(Html.fromHtml(list.get(position).title));
            titleText.setOnClickListener(v1 -> {
                // The stored url is appended to the host as it is, whereas the downloaded list
                // inserts a slash first.
                makeNewArticleFragment(list.get(position).url);
            });

            if (PrefsController.theme.equals(getString(R.string.pref_theme_dark))) {
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
                titleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (PrefsController.theme.equals(getString(R.string.pref_theme_oled))) {
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
                titleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (PrefsController.theme.equals(getString(R.string.pref_theme_manila))) {
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
            }

            // Dark and OLED use the dark-theme icons, and every other theme uses the default ones.
            if (PrefsController.theme.equals(getString(R.string.pref_theme_dark)) ||
                    PrefsController.theme.equals(getString(R.string.pref_theme_oled))) {
                iconFavId = R.drawable.icon_fav_dark_theme;
                iconUnfavId = R.drawable.icon_unfav_dark_theme;
            } else {
                iconFavId = R.drawable.icon_fav;
                iconUnfavId = R.drawable.icon_unfav;
            }
            ImageView favBtn = v.findViewById(R.id.fav_listing_fav_btn);
            favBtn.setImageResource(iconFavId);
            // The controller is updated and committed before the local row goes, because the
            // adapter's list is a separate copy that does not affect storage.
            favBtn.setOnClickListener(v1 -> {
                FavoritesListController.removeFromFavorites(list.get(position).url);
                FavoritesListController.commit(getActivity());
                list.remove(position);
                notifyDataSetChanged();
            });

            return v;
        }
    }

    /**
     * Opens the given site path as an ArticleFragment in mainContent; the back stack entry lets
     * Back return to the favourites.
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
}
