/*
 * Shows one wiki article in a WebView. A background task loads the page from a cache under the
 * app's files directory or over the network, strips page chrome and matching scripts, flattens
 * tabbed sections, marks read links and injects theme, font and size CSS, and the WebView then
 * renders it. The styled result is kept in pageDoc, so a theme or font change only restyles that
 * document, while a swipe refresh clears it and forces a fresh read. currentTheme, currentFont and
 * currentFontSize hold the preferences in force at the last load, and onResume compares them to
 * decide whether to restyle. Wiki links clicked in the page open a new ArticleFragment on the back
 * stack, and other links go to an external activity.
 */
package ca.pelriria.scpreader.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.scp.SCP;
import ca.pelriria.scpreader.scp.SCPListController;
import ca.pelriria.scpreader.userData.ReadListController;
import ca.pelriria.scpreader.userData.ThemeOverrideListController;
import ca.pelriria.scpreader.utils.PrefsController;
import ca.pelriria.scpreader.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArticleFragment extends Fragment {
    WebView myWebView;
    SwipeRefreshLayout swipeView;
    String currentTheme;
    String currentFont;
    String currentFontSize;

    /**
     * The load in flight. refresh and makeNewArticleFragment cancel it before starting or leaving,
     * and onResume checks isCancelled on it to spot a load that never delivered.
     */
    ContentLoadTask currentTask;
    /**
     * Scroll offset saved by onPause and reloadThemeAndRefresh and restored in onPageFinished, so
     * a restyle keeps the reading position. 0 means no restore.
     */
    int webViewY = 0;
    /**
     * Absolute link of the page's discussion button, written from the background thread. A page
     * without the button leaves the earlier value in place.
     */
    public String commentsURL;

    public Uri currentURL;

    /**
     * Last document handed to onPostExecute, already cleaned and styled. When non-null, a load
     * reuses it and only swaps the CSS. When null, the load goes to the cache or the network.
     */
    public Document pageDoc = null;

    /**
     * Builds the styled Document off the main thread. onPostExecute then stores it in pageDoc and
     * shows it.
     */
    private class ContentLoadTask extends AsyncTask<Void, Void, Document> {
        Document doc;

        public ContentLoadTask() { }
        /**
         * With refresh true, pageDoc is cleared before the task runs, so doInBackground re-reads
         * the page instead of only restyling it. refresh(false) keeps pageDoc.
         */
        public ContentLoadTask(boolean refresh){
            if(refresh){
                pageDoc = null;
            }
        }

        protected Document doInBackground(Void... param) {
            if(pageDoc != null)
            {
                // Fast path: the cleanup already ran on this document, so only the CSS is
                // replaced. injectCSS drops the old style element first, so styles don't pile up.
                doc = pageDoc;
                injectCSS();
                return doc;
            }

            try
            {
                // Cache layout is files dir, then webcache, then the URL's relative path, then
                // index.html. A cached copy is parsed with currentURL as base URI, so abs: links
                // resolve as they would on the live page.
                File webCacheIndex = new File(new File(getActivity().getFilesDir(), "webcache/" + Tools.getRelativeURLPath(currentURL.toString())), "index.html");
                if(webCacheIndex.exists())
                    doc = Jsoup.parse(webCacheIndex, "utf-8", currentURL.toString());
                else
                {
                    try
                    {
                        // The 15000 ms timeout applies to the fetch. Connection or read failures
                        // throw IOException, which the outer catch turns into an error page.
                        doc = Jsoup.connect(currentURL.toString())
                                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8")
                                .header("Accept-Language", "en-US,en;q=0.5")
                                .header("Accept-Encoding", "gzip, deflate, br")
                                .header("Referer", "https://scp-wiki.wikidot.com/scp-series")
                                .header("Connection", "keep-alive")
                                .header("Upgrade-Insecure-Requests", "1")
                                .header("Sec-Fetch-Dest", "document")
                                .header("Sec-Fetch-Mode", "navigate")
                                .header("Sec-Fetch-Site", "same-origin")
                                .header("Sec-Fetch-User", "?1")
                                .header("Pragma", "no-cache")
                                .header("Cache-Control", "no-cache")
                                .timeout(15000)
                                .get();
                    }
                    catch(HttpStatusException h)
                    {
                        // Any HTTP error status, not only 404, gets this placeholder page with the
                        // same title.
                        doc = Document.createShell("https://scp-wiki.wikidot.com");
                        doc.body().append("<div id=\"main-content\">This page doesn't exist yet!</div>");
                        doc.title("404 page not found");
                    }
                }

                // Find comments button link
                Element discuss = doc.getElementById("discuss-button");
                // commentsURL is only overwritten when the page has a discussion button.
                if(discuss != null){
                    commentsURL = discuss.attr("abs:href");

                    Log.d("ArticleFragment", "commentsURL = " + commentsURL);
                }

                //remove superfluous elements
                Tools.removeElements(doc, "span[class*=\"btn\"]", "div[id*=\"u-credit-\"]", "td[class*=\"t_info\"]", "div[class=\"creditButton\"]");
                Tools.removeElements(doc, "div[class*=\"page-options\"]", "div[id*=\"footer\"]");
                Tools.removeElements(doc, "div[class*=\"footer-wikiwalk-nav\"]");

                Tools.removeElements(doc, "div[class=\"info-container\"]");
                Tools.removeElements(doc, "div[id=\"license-area\"]");
                Tools.removeElements(doc, "div[class=\"licensebox\"]");
                Tools.removeElements(doc, "div[id=\"header\"]");

                Tools.removeElements(doc, "#side-bar");
                Tools.removeElements(doc, "div[id=\"wad-scp-wiki-below-content\"]", "div[class=\"wd-adunit\"]");

                // Only the links inside these blocks are removed; the blocks themselves stay.
                Tools.removeElements(doc, "div.danger-diamond a");
                Tools.removeElements(doc, "div.acs-hybrid-text-bar a");

                // Remove Google Analytics JS and other scripts
                for (Element scr : doc.select("script")) {
                    // data() is the inline script body, so inline scripts are matched by content
                    // and external ones by their src attribute.
                    String srci = scr.data();
                    if (srci.contains("google_analytics") ||
                            srci.contains("googletag") ||
                            srci.contains("OneSignal") ||
                            srci.contains("doubleclick") ||
                            srci.contains("quantserve") ||
                            srci.contains("createAd") ||
                            (scr.hasAttr("src") && (
                                scr.attr("src").contains("onesignal") ||
                                scr.attr("src").contains("nitropay")))) {
                        scr.remove();
                    }
                }

                // Uses the first yui-nav list and the first yui-content container. If either is
                // missing, first() returns null and the call throws; the catch below then leaves
                // the page unchanged.
                try {
                    // Add tab headers
                    Elements tabHeadersNav = doc.select("ul[class=\"yui-nav\"]").first().children();

                    List<String> tabTitles = new ArrayList<>();
                    for (Element e : tabHeadersNav)
                        tabTitles.add(e.child(0).text());

                    Elements tabs = doc.select("div[class=\"yui-content\"]").first().children();
                    for (int i = 0; i < tabs.size(); i++) {
                        // Panel i gets title i as a header paragraph, so every tab's content reads
                        // in order once the nav list is removed and the wiki-tab inline styles are
                        // stripped.
                        tabs.get(i).prepend("<p class=\"scpreader-tabheader\">" + tabTitles.get(i) + "</p>");
                    }

                    Tools.removeElements(doc, "ul[class=\"yui-nav\"]");
                    for (Element e : doc.select("div[id*=\"wiki-tab-\"]"))
                        e.removeAttr("style");
                } catch (Exception e) {
                    // pages without tabs are left as they are
                }


                // Fix image background in inherited(dark mode) inline styles
                if (isAdded() && getActivity() != null) {
                    // Dark and OLED only. Appending the declaration makes it the later one in the
                    // same attribute, so it wins: "color:red;background:#fff" becomes
                    // "color:red;background:#fff; background:transparent". Images instead get a
                    // light grey background.
                    if (currentTheme.equals(getString(R.string.pref_theme_dark)) || currentTheme.equals(getString(R.string.pref_theme_oled))) {
                        for (Element e : doc.select("[style]")) {
                            String style = e.attr("style");
                            if (style.toLowerCase().contains("background"))
                                e.attr("style", style + "; background:transparent");
                        }

                        for (Element e : doc.getElementsByTag("img")) {
                            String style = e.attr("style");
                            e.attr("style", style + "; background:#f0f0f0");
                        }
                    }
                }

                // Mark links to pages that have already been read
                for(Element e: doc.select("a[href]")){
                    // Each absolute href is checked against the read list, and a check icon is
                    // appended inside every matching link.
                    if(ReadListController.IsRead(e.attr("abs:href")))
                        e.append("<i class=\"material-icons\">check</i>");
                }

            } catch (IOException e) {
                Log.d("articlefragment", e.toString());
                // Both a failed cache read and a failed network fetch end here. The finally block
                // still styles the error page.
                doc = Document.createShell("https://scp-wiki.wikidot.com");
                doc.body().append("<div id=\"main-content\">Error loading web page. Pull down to retry.</div>");
            }
            finally
            {
                if(doc == null) {
                    // This shouldn't ever happen
                    Log.d("articlefragment", "doc is null");
                    doc = Document.createShell("https://scp-wiki.wikidot.com");
                    doc.body().append("<div id=\"main-content\">Error loading web page. Pull down to retry.</div>");
                }

                // Runs for every outcome, including the error and placeholder pages.
                injectCSS();
            }

            return doc;
        }

        /**
         * Builds a single style element in the order base, theme, font size, font. For equal
         * specificity the later rules win. Does nothing when the fragment isn't attached.
         */
        private void injectCSS() {
            String staticcss = ""; // Read default CSS styles
            String fontsizecss = ""; // Calculate font size in em
            String basecss = ""; // Basic framing
            String fontcss = ""; // Font family
            if (isAdded() && getActivity() != null) {
                InputStream cssfile;
                if (currentTheme.equals(getString(R.string.pref_theme_dark))) {
                    cssfile = getResources().openRawResource(R.raw.css_style_dark);
                } else if (currentTheme.equals(getString(R.string.pref_theme_oled))) {
                    cssfile = getResources().openRawResource(R.raw.css_style_oled);
                } else if (currentTheme.equals(getString(R.string.pref_theme_manila))) {
                    cssfile = getResources().openRawResource(R.raw.css_style_manila);
                } else {
                    cssfile = getResources().openRawResource(R.raw.css_style_light);
                }

                InputStream fontsizecssfile = getResources().openRawResource(R.raw.font_size_template);
                InputStream fontcssfile = getResources().openRawResource(R.raw.font_template);
                InputStream basecssfile = getResources().openRawResource(R.raw.base);

                try
                {
                    staticcss = IOUtils.toString(cssfile, StandardCharsets.UTF_8) + "\n";

                    // For example, fontsize "125%" gives 1.25, so every REPLACE token becomes
                    // "1.25em". Locale.ROOT keeps the decimal point a dot whatever the device
                    // locale.
                    double fontsizeMultiplier = Double.parseDouble(PrefsController.fontsize.replace("%", "")) / 100.0;
                    fontsizecss = IOUtils.toString(fontsizecssfile, StandardCharsets.UTF_8) + "\n";
                    fontsizecss = fontsizecss.replaceAll("REPLACE", String.format(Locale.ROOT, "%.2fem", fontsizeMultiplier));

                    basecss = IOUtils.toString(basecssfile, StandardCharsets.UTF_8) + "\n";

                    // The font template is used only when a font other than the "none" preference
                    // is chosen; otherwise fontcss stays empty.
                    if(!PrefsController.font.equals(getString(R.string.pref_font_none)))
                    {
                        fontcss = IOUtils.toString(fontcssfile, StandardCharsets.UTF_8) + "\n";
                        fontcss = fontcss.replaceAll("REPLACE", PrefsController.font);
                    }

                    basecssfile.close();
                    fontcssfile.close();
                    fontsizecssfile.close();
                    cssfile.close();
                }
                catch(IOException e) {
                    // On a read failure all four parts are blanked, so an empty style element is
                    // injected rather than a partial one.
                    staticcss = "";
                    fontsizecss = "";
                    basecss = "";
                    fontcss = "";
                }

                // Removing the previous style element lets the same document be restyled any
                // number of times.
                Element styleElement = doc.select("#scpreaderstyle").first();
                if(styleElement != null) {
                    styleElement.remove();
                }

                doc.head().prepend("<style id=\"scpreaderstyle\">" + basecss + staticcss + fontsizecss + fontcss + "</style>");
            }
        }

        protected void onPostExecute(Document doc) {
            // Runs on the main thread. Storing the document lets later restyles reuse it without
            // another fetch.
            pageDoc = doc;

            setToolbarTitle();

            swipeView.setRefreshing(false);

            try {
                String html = doc.toString();
                // The base URL is the wiki host, not currentURL, so relative links and resources
                // resolve against the host root.
                myWebView.loadDataWithBaseURL("https://scp-wiki.wikidot.com", html, "text/html", "UTF-8", null);

                // Remember the last visited page
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                // The page is saved as last visited only after it has been handed to the WebView.
                // commit writes synchronously.
                editor.putString(getString(R.string.pref_last_visited_key), currentURL.toString());
                editor.commit();
            } catch (NullPointerException n) {
                // Shows the toast only while an activity is attached; otherwise the failure is
                // silent.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to display page " + doc.baseUri(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String url = getArguments().getString("initial_url").replace("www.scp-wiki.wikidot.com", "scp-wiki.wikidot.com").replace("www.scp-wiki.net", "scp-wiki.wikidot.com").replace("scpwiki.com", "scp-wiki.wikidot.com");
        Log.i("ArticleFragment", "Created ArticleFragment with url " + url);
        currentURL = Uri.parse(url);

        View rootView = inflater.inflate(R.layout.article_fragment, container, false);

        // Placeholder until setToolbarTitle runs in onPostExecute.
        getActivity().setTitle("Loading...");

        //get theme and text preferences
        cacheThemeAndTextOptions();

        swipeView = rootView.findViewById(R.id.swipe_container);
        // A swipe passes true, clearing pageDoc and forcing a full reload.
        swipeView.setOnRefreshListener(
                () -> refresh(true)
        );
        // The spinner stays on until onPostExecute turns it off.
        swipeView.setRefreshing(true);


        myWebView = rootView.findViewById(R.id.webview);
        // A static setting, so it applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(true);
        WebSettings ws = myWebView.getSettings();
        ws.setJavaScriptEnabled(true); // required for javascript
        ws.setBuiltInZoomControls(true); //we have pinch zoom
        ws.setDisplayZoomControls(false);
        ws.setAllowFileAccess(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        myWebView.setWebViewClient(new ArticleWebViewClient());

        setBackground(currentTheme);

        // The first load uses the no-argument constructor; pageDoc is null on a new fragment
        // anyway.
        currentTask = new ContentLoadTask();
        currentTask.execute();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A task cancelled before finishing never runs onPostExecute, so pageDoc stays null.
        // onResume uses that to start the load again.
        currentTask.cancel(true);

        webViewY = myWebView.getScrollY();
    }

    @Override
    public void onResume() {
        // detect changes to theme and text options and update accordingly, and start again a
        // load that onPause cancelled before it was shown
        String oldTheme = currentTheme;
        String oldFont = currentFont;
        String oldTextSize = currentFontSize;
        cacheThemeAndTextOptions();

        // For example, leaving during a load cancels it in onPause, and coming back finds pageDoc
        // null and the task cancelled, so refresh(false) runs. After a plain onCreateView nothing
        // has changed and no second load starts.
        if (!oldTheme.equals(currentTheme) || !oldFont.equals(currentFont) || !oldTextSize.equals(currentFontSize)
                || (pageDoc == null && currentTask.isCancelled())) {
            setBackground(currentTheme);
            refresh(false);
        }

        super.onResume();
    }

    /**
     * Colours the WebView and swipe container for the theme, the same way injectCSS picks its
     * stylesheet. Skipped when not attached.
     */
    private void setBackground(String theme) {
        if (isAdded() && getActivity() != null) {
            int contentBackground;
            if (theme.equals(getString(R.string.pref_theme_dark)))
                contentBackground = R.color.dark_theme_content_background;
            else if (theme.equals(getString(R.string.pref_theme_oled)))
                contentBackground = R.color.oled_theme_content_background;
            else if (theme.equals(getString(R.string.pref_theme_manila)))
                contentBackground = R.color.manila_theme_content_background;
            else
                contentBackground = R.color.light_theme_content_background;

            myWebView.setBackgroundColor(ContextCompat.getColor(getActivity(), contentBackground));
            swipeView.setBackgroundColor(ContextCompat.getColor(getActivity(), contentBackground));
        }
    }

    // creates a new ArticleFragment with the specified Uri
    public void load(Uri u) {
        // Does not load into this fragment; it pushes a new one.
        makeNewArticleFragment(u.toString());
    }

    public void reloadThemeAndRefresh() {
        // The scroll position is captured before reloading, so onPageFinished can return to it
        // after the restyle.
        webViewY = myWebView.getScrollY();
        cacheThemeAndTextOptions();
        setBackground(currentTheme);
        refresh(false);
    }

    private void refresh(boolean download){
        // download true clears pageDoc and forces a fetch. false only restyles the current
        // document when one exists.
        currentTask.cancel(true);
        currentTask = new ContentLoadTask(download);
        currentTask.execute();
    }

    private void cacheThemeAndTextOptions() {
        // The theme comes from preferences. A URL on the override list is forced to the literal
        // "Light", which changes both the CSS and the background choice.
        currentTheme = getActivity() == null ? PrefsController.theme : PrefsController.getThemeNullSafe(getActivity());
        if (ThemeOverrideListController.isOverridden(currentURL.toString()))
            currentTheme = "Light";
        currentFont = PrefsController.font;
        currentFontSize = PrefsController.fontsize;
    }

    // Opens the url in a new ArticleFragment on the back stack
    private void makeNewArticleFragment(String url) {
        // Cancelling means an unfinished load never delivers. When the back stack returns here,
        // onResume sees the cancelled task and reloads.
        currentTask.cancel(true);

        Fragment newFragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString("initial_url", url);
        newFragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.mainContent, newFragment);
        // The back stack entry lets Back restore this fragment.
        transaction.addToBackStack(null);

        transaction.commit();
    }

    private void setToolbarTitle(){
        if (isAdded() && getActivity() != null) {
            // Prefers the name from the SCP list entry for this URL and falls back to the page's
            // own title. Both are rendered as HTML.
            SCP scp = SCPListController.getScpByUrl(currentURL.toString());

            if(scp != null){
                getActivity().setTitle(Html.fromHtml(scp.name,0));
            }
            else {
                // pageDoc was set just before this call in onPostExecute.
                getActivity().setTitle(Html.fromHtml(pageDoc.title(), 0));
            }
        }
    }

    public class ArticleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Forwards to the String overload so both callback versions share one routing rule.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Non-wiki URLs go to an external ACTION_VIEW activity, and a failure there is only
            // logged. Returning true in both branches means the WebView never navigates itself.
            if (!isWikiHost(url)) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException | FileUriExposedException ex) {
                    Log.e("ArticleFragment", "Failed to start activity for Url " + url, ex);
                }
            } else {
                makeNewArticleFragment(url);
            }
            return true;
        }

        private boolean isWikiHost(String url) {
            String host = Uri.parse(url).getHost();
            if (host == null)
                return false;
            host = host.toLowerCase(Locale.ROOT);
            for (String domain : new String[]{"scp-wiki.net", "scp-wiki.wikidot.com", "scpwiki.com"}) {
                if (host.equals(domain) || host.endsWith("." + domain))
                    return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Restores the offset saved in onPause or reloadThemeAndRefresh. 0 is skipped.
            if (webViewY > 0) {
                view.scrollTo(0, webViewY);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.e("ArticleFragment", "The WebView rendering process crashed on " + currentURL);
            // Returning true tells the system the renderer loss was handled, so the app process is
            // not killed.
            return true; // App is not killed
        }
    }
}
