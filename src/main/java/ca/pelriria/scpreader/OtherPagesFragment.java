/*
 * Shows a themed list of wiki pages for one category passed in the fragment arguments, and opens a
 * tapped page in an ArticleFragment. onCreateView reads the category and the theme, then starts
 * DisplayList, which builds an OtherPagesAdapter off the UI thread and attaches it to the
 * ListView. The adapter picks a pair of parallel name and URL string arrays by matching the
 * category against fixed labels. Each row's click passes the URL at its position to
 * makeNewArticleFragment. onResume compares the theme captured at creation with the stored
 * preference and, when they differ, repaints the background and rebuilds the list.
 */
package ca.pelriria.scpreader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.pelriria.scpreader.utils.Tools;

/**
 * Other pages not part of a SCP series
 */
public class OtherPagesFragment extends Fragment {
    /**
     * Category label from the arguments; it also becomes the activity title and is the value the
     * adapter's switch matches.
     */
    String pageCategory;
    /**
     * Theme value in effect when the view was last themed; onResume compares it with the stored
     * preference to detect a change.
     */
    String currentTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.other_pages_fragment, container, false);

        // Get the theme preference so we can check for if the theme has changed
        currentTheme = (null == getActivity()) ? Tools.theme : Tools.getTheme(getActivity());

        // Requires arguments holding "page_category"; getArguments() returns null for a fragment
        // created without any.
        pageCategory = getArguments().getString("page_category");
        // Only dark, OLED and manila set a colour here; any other value keeps the layout's own
        // background.
        if (Tools.theme.equals(getString(R.string.pref_theme_dark))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
        } else if (Tools.theme.equals(getString(R.string.pref_theme_oled))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
        } else if (Tools.theme.equals(getString(R.string.pref_theme_manila))) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
        }

        getActivity().setTitle(pageCategory);

        // Display list of pages
        new DisplayList(rootView).execute();

        return rootView;
    }

    @Override
    public void onResume() {
        // The isAdded and activity checks keep getView and getString from running while detached;
        // when the theme is unchanged, nothing is redone.
        if (isAdded() && null != getActivity() && !currentTheme.equals(Tools.getTheme(getActivity()))) {
            // Set background for whole fragment
            // since theme has been changed
            if (Tools.getTheme(getActivity()).equals(getString(R.string.pref_theme_dark))) {
                getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
            } else if (Tools.getTheme(getActivity()).equals(getString(R.string.pref_theme_oled))) {
                getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
            } else if (Tools.getTheme(getActivity()).equals(getString(R.string.pref_theme_manila))) {
                getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
            } else {// Default to light theme as default protocol
                getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_theme_content_background));
            }

            // Rebuilding the adapter makes each row's getView run again and pick up the new theme
            // colours.
            new DisplayList(getView()).execute();
            currentTheme = Tools.theme;
        }

        super.onResume();
    }

    /**
     * Creates new ArticleFragment with the URL to display
     *
     * @param otherPageUrl - wiki-relative URL of the page to display
     */
    private void makeNewArticleFragment(String otherPageUrl) {
        ArticleFragment newFragment = new ArticleFragment();
        Bundle args = new Bundle();
        // Example: a URL entry of "/foo" yields the wiki's base address followed by "/foo" as
        // initial_url.
        args.putString("initial_url", "http://www.scp-wiki.net" + otherPageUrl);
        newFragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.mainContent, newFragment);
        // The back-stack entry lets the back button return to this list from the article.
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * Adapter over two parallel arrays: position i shows pageNames[i] and opens pageUrls[i].
     */
    public class OtherPagesAdapter extends BaseAdapter implements ListAdapter {
        private String[] pageNames;
        private String[] pageUrls;
        private Context context;

        /**
         * NOTE: REMEMBER TO ADD TO THIS CASE STATEMENT WITH
         * ADDITION OF NEW SERIES RESOURCES
         *
         * @param context - Context to get the resources
         */
        public OtherPagesAdapter(Context context) {
            this.context = context;
            try {
                // A null pageCategory makes the String switch throw NullPointerException, and so
                // does a null context; both are caught below. A label with no matching case leaves
                // both arrays null.
                switch (pageCategory) {
                    case "Library":
                        pageNames = context.getResources().getStringArray(R.array.library_names);
                        pageUrls = context.getResources().getStringArray(R.array.library_urls);
                        break;
                    case "Tales":
                        pageNames = context.getResources().getStringArray(R.array.tales_names);
                        pageUrls = context.getResources().getStringArray(R.array.tales_urls);
                        break;
                    case "Canons":
                        pageNames = context.getResources().getStringArray(R.array.canons_names);
                        pageUrls = context.getResources().getStringArray(R.array.canons_urls);
                        break;
                    case "Groups of Interest":
                        pageNames = context.getResources().getStringArray(R.array.gois_names);
                        pageUrls = context.getResources().getStringArray(R.array.gois_urls);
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

                // Empty arrays give an empty list instead of a crash.
                pageNames = new String[0];
                pageUrls = new String[0];
            }
            // Checked because getView reads pageUrls at the same position as pageNames; when built
            // by DisplayList, the exception surfaces from doInBackground.
            if (pageNames.length != pageUrls.length) {
                throw new IndexOutOfBoundsException("Other Page names and url array sizes don't match!");
            }
        }

        @Override
        public int getCount() {
            return pageNames.length;
        }

        @Override
        public Object getItem(int pos) {
            // Returns the display name, not the URL.
            return pageNames[pos];
        }

        /**
         * Ids are unused, so every row reports 0.
         */
        @Override
        public long getItemId(int pos) {
            // List items have no id
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates only when the ListView offers no recycled row; a recycled row keeps its old
            // text and colours until they are overwritten below.
            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.other_pages_listing, null);
            }

            //Handle TextView and display string
            TextView otherPageItem = view.findViewById(R.id.other_pages_list_text);
            // Names may carry HTML markup, which Html.fromHtml renders.
            otherPageItem.setText(Html.fromHtml(pageNames[position]));

            //Handle clicks and add onClickListeners
            view.setOnClickListener(new View.OnClickListener() {
                // Listeners are set anew on each bind, so a recycled row opens the URL of its
                // current position.
                @Override
                public void onClick(View v) {
                    makeNewArticleFragment(pageUrls[position]);
                }
            });
            // The text view gets its own listener as well, so a tap on the text also opens the
            // page.
            otherPageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeNewArticleFragment(pageUrls[position]);
                }
            });

            // Uses the cached Tools.theme. The light theme keeps the inflated colours, and manila
            // changes only the background, not the text colour.
            if (Tools.theme.equals(getString(R.string.pref_theme_dark))) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_content_background));
                otherPageItem.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (Tools.theme.equals(getString(R.string.pref_theme_oled))) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oled_theme_content_background));
                otherPageItem.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_theme_ui_text));
            } else if (Tools.theme.equals(getString(R.string.pref_theme_manila))) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.manila_theme_content_background));
            }

            return view;
        }
    }

    /**
     * Async task that builds the page list adapter and puts it on display
     */
    private class DisplayList extends AsyncTask<Void, Void, OtherPagesAdapter> {
        /**
         * Root view that contains the ListView, not the ListView itself.
         */
        private View listView;

        public DisplayList(View listView) {
            this.listView = listView;
        }

        @Override
        protected OtherPagesAdapter doInBackground(Void... params) {
            // The resource arrays are read on the background thread. If the fragment has detached,
            // getActivity() is null, and the adapter's catch turns this into an empty list.
            return new OtherPagesAdapter(getActivity());
        }

        @Override
        protected void onPostExecute(OtherPagesAdapter result) {
            // Runs on the UI thread, where the adapter is attached to the list found inside the
            // stored root.
            ListView scpList = listView.findViewById(R.id.other_pages_listview);
            scpList.setAdapter(result);
        }
    }
}
