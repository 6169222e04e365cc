/*
 * Lists curated wiki pages for one category (Groups of Interest, Library, Canons, Tales,
 * Background or Info Pages) and opens the tapped page as an article. onCreateView takes the
 * category from the page_category argument, uses it as the title and starts DisplayList, which
 * builds an OtherPagesAdapter in the background and attaches it afterwards. The adapter picks a
 * pair of parallel string-array resources, one of names and one of site-relative URLs, paired by
 * position. onResume restyles the view and rebuilds the list when the theme has changed.
 */
package ca.pelriria.scpreader.views;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.utils.PrefsController;

public class OtherPagesFragment extends Fragment {

    /**
     * Theme the view was last styled with, compared in onResume.
     */
    String currentTheme;
    /**
     * The category serves as both the screen title and the switch key, so it must match a case
     * label exactly, including capitalisation, since String switch compares with equals.
     */
    String pageCategory;

    /**
     * Same background build as the series listing, but the adapter needs only the category, which
     * it reads from the fragment field.
     */
    private class DisplayList extends AsyncTask<Void, Void, OtherPagesAdapter> {
        private final View listView;

        //View container is required to get the list views
        public DisplayList(View listView){
            this.listView = listView;
        }

        @Override
        protected OtherPagesAdapter doInBackground(Void... voids) {
            return new OtherPagesAdapter(getActivity());
        }

        @Override
        protected void onPostExecute(OtherPagesAdapter adapter) {
            ListView list = listView.findViewById(R.id.other_pages_listview);
            list.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.other_pages_fragment, container, false);

        // With no activity attached, the static theme value is used instead.
        if (getActivity() == null) {
            currentTheme = PrefsController.theme;
        } else {
            currentTheme = PrefsController.getThemeNullSafe(getActivity());
        }

        pageCategory = getArguments().getString("page_category");

        // Only dark, OLED and Manila set a background here; other themes keep the layout's own.
        if (PrefsController.theme.equals(getString(R.string.pref_theme_dark))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
        } else if (PrefsController.theme.equals(getString(R.string.pref_theme_oled))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
        } else if (PrefsController.theme.equals(getString(R.string.pref_theme_manila))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
        }

        getActivity().setTitle(pageCategory);
        // Rows appear once the background task attaches the adapter.
        new DisplayList(rootView).execute();

        return rootView;
    }

    @Override
    public void onResume() {
        if (isAdded() && getActivity() != null) {
            // Restyles and rebuilds only after a theme change; rows take their colours in getView,
            // so the adapter is recreated to redraw them.
            if (!currentTheme.equals(PrefsController.getThemeNullSafe(getActivity()))) {
                if (PrefsController.getThemeNullSafe(getActivity()).equals(getString(R.string.pref_theme_dark))) {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
                } else if (PrefsController.getThemeNullSafe(getActivity()).equals(getString(R.string.pref_theme_oled))) {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
                } else if (PrefsController.getThemeNullSafe(getActivity()).equals(getString(R.string.pref_theme_manila))) {
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
                } else {
                    // The light background is set only on this path, so switching back from a dark
                    // theme resets it.
                    getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_theme_content_background));
                }
                new DisplayList(getView()).execute();
                currentTheme = PrefsController.theme;
            }
        }
        super.onResume();
    }

    //Create a new ArticleFragment to preview the page
    private void makeNewArticleFragment(String url) {
        ArticleFragment next = new ArticleFragment();
        Bundle args = new Bundle();
        // The stored URLs are paths on the wiki, so the site's base address is prefixed before the
        // full address is handed over under "initial_url".
        args.putString("initial_url", "https://scp-wiki.wikidot.com" + url);
        next.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Replacing the content and adding to the back stack lets Back return to this list.
        fragmentTransaction.replace(R.id.mainContent, next);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Serves two parallel arrays chosen by category; getItem returns the display name, and a tap
     * looks up the URL at the same position.
     */
    public class OtherPagesAdapter extends BaseAdapter implements ListAdapter {
        private final Context context;

        // Lists holding information to generate list with
        private String[] pageNames;
        private String[] pageUrls;

        public OtherPagesAdapter(Context context) {
            this.context = context;

            try {
                //Base on category, choose list to display
                switch(pageCategory) {
                    case "Groups of Interest":
                        pageNames = context.getResources().getStringArray(R.array.gois_names);
                        pageUrls = context.getResources().getStringArray(R.array.gois_urls);
                        break;
                    case "Library":
                        pageNames = context.getResources().getStringArray(R.array.library_names);
                        pageUrls = context.getResources().getStringArray(R.array.library_urls);
                        break;
                    case "Canons":
                        pageNames = context.getResources().getStringArray(R.array.canons_names);
                        pageUrls = context.getResources().getStringArray(R.array.canons_urls);
                        break;
                    case "Tales":
                        pageNames = context.getResources().getStringArray(R.array.tales_names);
                        pageUrls = context.getResources().getStringArray(R.array.tales_urls);
                        break;
                    case "Background":
                        pageNames = context.getResources().getStringArray(R.array.background_names);
                        pageUrls = context.getResources().getStringArray(R.array.background_urls);
                        break;
                    case "Info Pages":
                        pageNames = context.getResources().getStringArray(R.array.info_names);
                        pageUrls = context.getResources().getStringArray(R.array.info_urls);
                        break;
                }

            } catch (NullPointerException npe) {
                Log.e("OtherPagesFragment", "NPE when constructing page and url list", npe);
                pageNames = new String[0];
                pageUrls = new String[0];
            }

            // If lists of two sizes are made, something's gone wrong
            if (pageNames.length != pageUrls.length) {
                throw new IndexOutOfBoundsException("Other Page names and url array sizes don't match!");
            }
        }

        @Override
        public int getCount() {
            // Counting the names is enough because the constructor guarantees the URL array has
            // the same length.
            return pageNames.length;
        }

        @Override
        public Object getItem(int pos) {
            return pageNames[pos];
        }

        //Fpr whatever reason this is necessary to implement
        @Override
        public long getItemId(int position) {
            // Every row reports id 0; BaseAdapter treats ids as not stable by default.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //inflate the layout for each list view row
            if (convertView == null) {
                // Inflates only when ListView offers no recycled row; a reused row has all its
                // text, listeners and colours overwritten below.
                convertView = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.other_pages_listing, null);
            }

            // Setting the page name text for this item
            TextView linkText = convertView.findViewById(R.id.other_pages_list_text);
            // Html.fromHtml renders any markup in the page name.
            linkText.setText(Html.fromHtml(pageNames[position]));

            // Both the row and its text get the listener, so a tap on either opens the page; they
            // are reset on each bind so a recycled row uses its current position.
            convertView.setOnClickListener(view -> makeNewArticleFragment(pageUrls[position]));
            linkText.setOnClickListener(view -> makeNewArticleFragment(pageUrls[position]));

            // Set colours for all background/text based on theme
            if (PrefsController.theme.equals(getString(R.string.pref_theme_dark))) {
                // dark theme background and textviews
                convertView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
                // OLED below reuses the same dark-theme text colour with its own background.
                linkText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (PrefsController.theme.equals(getString(R.string.pref_theme_oled))) {
                // OLED theme colours, same text colour as dark theme
                convertView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
                linkText.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (PrefsController.theme.equals(getString(R.string.pref_theme_manila))) {
                // Manila theme, background only
                convertView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
            }

            return convertView;
        }
    }
}
