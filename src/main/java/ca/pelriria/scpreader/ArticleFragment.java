package ca.pelriria.scpreader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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

import ca.pelriria.scpreader.utils.History;
import ca.pelriria.scpreader.utils.SCPList;
import ca.pelriria.scpreader.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArticleFragment extends Fragment {
    SwipeRefreshLayout swipeView;
    WebView myWebView;
    Uri currentURL;
    String currentTheme;
    String currentFont;
    String currentFontSize;
    getAndDisplayContent currentTask;
    boolean firstRun = true;
    int webViewY = 0;
    String commentsURL;
    Document pageDoc = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.article_fragment, container, false);

        // Remember the current theme, font and font size
        currentTheme = (getActivity() == null) ? Tools.theme : Tools.getTheme(getActivity());
        currentFont = Tools.font;
        currentFontSize = Tools.fontsize;

        // Placeholder until setToolbarTitle runs after the load.
        getActivity().setTitle("Loading...");

        // Get URL from arguments passed in
        String arg = getArguments().getString("initial_url");
        arg = arg.replace("scp-wiki.wikidot.com", "scp-wiki.net");
        arg = arg.replace("scpwiki.com", "scp-wiki.net");
        Log.i("ArticleFragment", "Created ArticleFragment with url " + arg);

        // Set the current URL
        currentURL = Uri.parse(arg);

        // Set up swipe to refresh
        swipeView = rootView.findViewById(R.id.swipe_container);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // currentTask is always set before onCreateView returns, so it is non-null here. A
                // task cancelled with cancel(true) never reaches onPostExecute, so the old load
                // cannot overwrite pageDoc after the new one starts.
                currentTask.cancel(true);
                // This only drops the in-memory pageDoc. A saved index.html in the cache folder is
                // still read in place of the network.
                currentTask = new getAndDisplayContent(true); // Force a refresh
                currentTask.execute();
            }
        });
        swipeView.setRefreshing(true);

        myWebView = rootView.findViewById(R.id.webview);

        // Enable remote debugging of page content through chrome
        WebView.setWebContentsDebuggingEnabled(true);

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Keeps pinch zoom without showing on-screen zoom buttons.
        webSettings.setDisplayZoomControls(false);
        myWebView.setWebViewClient(new ArticleWebViewClient());

        setBackground();

        // Execute webpage load async
        currentTask = new getAndDisplayContent();
        currentTask.execute();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A load cancelled here before it was shown is started again in onResume. The saved scroll
        // offset is reapplied in onPageFinished.
        currentTask.cancel(true); // force close the task
        webViewY = myWebView.getScrollY(); // save scroll position
    }

    @Override
    public void onResume() {
        // Compared against the global settings, so a change made while this fragment was paused
        // triggers a restyle and reload, as does a load that onPause cancelled before it was shown.
        if (!currentTheme.equals(Tools.theme)
                || !currentFont.equals(Tools.font)
                || !currentFontSize.equals(Tools.fontsize)
                || (pageDoc == null && currentTask.isCancelled())) {
            // theme or font or font size changed, or the load was cancelled
            setBackground();
            currentTask.cancel(true); // force close the task
            currentTask = new getAndDisplayContent();
            currentTask.execute();

            // Update currentTheme, font, and font size
            currentTheme = Tools.theme;
            currentFont = Tools.font;
            currentFontSize = Tools.fontsize;
        }

        firstRun = false;

        super.onResume();
    }

    /**
     * Maps the theme setting to a background color. Any unrecognised value falls back to light.
     */
    private void setBackground() {
        if (this.isAdded() && getActivity() != null) {
            String theme = Tools.getTheme(getActivity());
            int resource = R.color.light_theme_content_background;
            if (theme.equals(getString(R.string.pref_theme_dark))) {
                resource = R.color.dark_theme_content_background;
            } else if (theme.equals(getString(R.string.pref_theme_oled))) {
                resource = R.color.oled_theme_content_background;
            } else if (theme.equals(getString(R.string.pref_theme_manila))) {
                resource = R.color.manila_theme_content_background;
            }
            myWebView.setBackgroundColor(ContextCompat.getColor(getActivity(), resource));
            swipeView.setBackgroundColor(ContextCompat.getColor(getActivity(), resource));
        }
    }

    public void load(Uri URL) {
        // Load url
        makeNewArticleFragment(URL.toString());
    }

    private void makeNewArticleFragment(String URL) {
        // Cancel any ongoing tasks
        currentTask.cancel(true);

        ArticleFragment f;
        Bundle args;
        FragmentTransaction transaction;
        f = new ArticleFragment();
        args = new Bundle();

        // Pass the new url to the ArticleFragment
        args.putString("initial_url", URL);
        f.setArguments(args);

        transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.mainContent, f);
        // Adding to the back stack makes Back return to the previous article.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Loads the article from pageDoc, the saved copy or the network, strips page chrome, and shows
     * it in the WebView.
     */
    private class getAndDisplayContent extends AsyncTask<Void, Void, Document> {
        Document doc;

        public getAndDisplayContent() {
            // Basic constructor
        }

        public getAndDisplayContent(boolean forceRefresh) {
            // Clear cached doc so to force a doc refresh
            if (forceRefresh) pageDoc = null;
        }

        @Override
        protected Document doInBackground(Void... voids) {
            // The cached doc skips parsing and cleanup. Only the injected style block is rebuilt,
            // which is enough for theme, font and size changes.
            if (pageDoc != null) {
                // Return cached document
                doc = pageDoc;
                injectCSS();
                return doc;
            }

            try {
                // Get cache dir
                File cacheDir = new File(getActivity().getFilesDir(), "webcache/" + History.getRelativeURLPath(currentURL.toString()));
                File cachedIndex = new File(cacheDir, "index.html");
                if (cachedIndex.exists()) {
                    // Parse local file
                    doc = Jsoup.parse(cachedIndex, "utf-8", currentURL.toString());
                } else {
                    // Download web page
                    try {
                        // Timeout is given in milliseconds: 10 * 1000 = 10 seconds.
                        doc = Jsoup.connect(currentURL.toString()).timeout(10 * 1000).get();
                    } catch (HttpStatusException e) {
                        doc = Document.createShell("http://www.scp-wiki.net");
                        Element body = doc.body();
                        body.append("<div id=\"main-content\">This page doesn't exist yet!</div>");
                        doc.title("404 page not found");
                    }
                }

                // Store comments URL
                Element comments = doc.getElementById("discuss-button");
                if (comments != null) {
                    // "abs:href" resolves a relative link against the document's base URI.
                    commentsURL = comments.attr("abs:href");
                    Log.d("ArticleFragment", "commentsURL = " + commentsURL);
                }

                // Remove elements that contain CSS selector
                // Remove user info
                Tools.removeElements(doc, "span[class*=\"btn\"]", "div[id*=\"u-credit-\"]",
                        "td[class*=\"t_info\"]", "div[class=\"creditButton\"]");
                // Remove footer buttons
                Tools.removeElements(doc, "div[class*=\"page-options\"]", "div[id*=\"footer\"]");
                // Remove wikiwalk navigation
                Tools.removeElements(doc, "div[class*=\"footer-wikiwalk-nav\"]");
                // Remove page info containers
                Tools.removeElements(doc, "div[class=\"info-container\"]");
                // Remove license box
                Tools.removeElements(doc, "div[id=\"license-area\"]");
                Tools.removeElements(doc, "div[class=\"licensebox\"]");
                // Remove header
                Tools.removeElements(doc, "div[id=\"header\"]");
                // Remove sidebar
                Tools.removeElements(doc, "#side-bar");
                // Ad stuff
                Tools.removeElements(doc, "div[id=\"wad-scp-wiki-below-content\"]", "div[class=\"wd-adunit\"]");
                // Remove links inside danger diamonds
                Tools.removeElements(doc, "div.danger-diamond a");
                // Remove warning redirects
                Tools.removeElements(doc, "div.acs-hybrid-text-bar a");

                // Remove tracking and ad script tags
                Elements scripts = doc.select("script");
                for (Element scriptTag : scripts) {
                    String tagContent = scriptTag.data();
                    if (tagContent.contains("google_analytics")
                            || tagContent.contains("googletag")
                            || tagContent.contains("OneSignal")
                            || tagContent.contains("doubleclick")
                            || tagContent.contains("quantserve")
                            || tagContent.contains("createAd")
                            || (scriptTag.hasAttr("src") && (scriptTag.attr("src").contains("onesignal") || scriptTag.attr("src").contains("nitropay")))) {
                        // Remove offending tag
                        scriptTag.remove();
                    }
                }

                // Create tab headers
                Elements tabHeads;
                Elements tabContent;
                try {
                    // first() returns null when there is no tab list, and the resulting exception
                    // lands in the catch below as "no tabs". An exception partway through keeps
                    // any headers already prepended and leaves the nav list in place.
                    tabHeads = doc.select("ul[class=\"yui-nav\"]").first().children();
                    List<String> tabs = new ArrayList<String>();
                    for (Element ele: tabHeads) {
                        String tabLabel = ele.child(0).text();
                        tabs.add(tabLabel);
                    }

                    // Add headers to content and make them display
                    tabContent = doc.select("div[class=\"yui-content\"]").first().children();
                    for (int i = 0; i < tabContent.size(); i++) {
                        Element ele = tabContent.get(i);
                        // Labels are matched to panels by position: the i-th panel gets the i-th
                        // nav label. A panel with no matching label throws and ends tab handling.
                        ele.prependElement("p").attr("class", "scpreader-tabheader").text(tabs.get(i));
                    }

                    // Remove header buttons
                    Tools.removeElements(doc, "ul[class=\"yui-nav\"]");

                    // Make tab content visible
                    Elements tabs2 = doc.select("div[id*=\"wiki-tab-\"]");
                    for (Element t: tabs2) {
                        // Remove style attributes that cause content to be hidden
                        t.removeAttr("style");
                    }
                } catch (Exception e) {
                    // Tabs don't exist
                }

                // Fix white background on images in dark mode
                if (isAdded() && getActivity() != null) {
                    // Uses the theme captured at creation or the last resume.
                    if (currentTheme.equals(getString(R.string.pref_theme_dark)) || currentTheme.equals(getString(R.string.pref_theme_oled))) {
                        Elements allElements = doc.select("[style]");
                        for (Element element : allElements) {
                            String existingStyle = element.attr("style");

                            // The lowercase match also catches background-color and
                            // background-image. The appended declaration comes later in the same
                            // attribute, so it overrides them.
                            if (existingStyle.toLowerCase().contains("background")) {
                                // Make the background transparent
                                String newStyle = existingStyle + "; background:transparent";
                                element.attr("style", newStyle);
                            }
                        }

                        // Add a light background to all the images in case they are transparent
                        Elements images = doc.getElementsByTag("img");
                        for (Element element : images) {
                            String existingStyle = element.attr("style");
                            // When the image had no style, the result starts with an empty
                            // declaration, which CSS ignores.
                            String newStyle = existingStyle + "; background:#f0f0f0";
                            element.attr("style", newStyle);
                        }
                    }
                }

                // Add check mark to read articles
                Elements anchorTags = doc.select("a[href]");
                for (Element anchor : anchorTags) {
                    // Links are checked by absolute URL. The check icon is appended inside the
                    // anchor, so it is part of the link.
                    if (History.IsRead(anchor.attr("abs:href"))) {
                        // Add check icon to element
                        anchor.append("<i class=\"material-icons\">check</i>");
                    }
                }

            } catch (IOException e) {
                // There is an error connecting to the website
                Log.d("articlefragment", e.toString());
                // The shell's base URI lets relative links resolve. Pulling down starts a forced
                // refresh.
                doc = Document.createShell("http://www.scp-wiki.net");
                Element body = doc.body();
                body.append("<div id=\"main-content\">Error loading web page. Pull down to retry.</div>");
            } finally {
                // Runs on both the success and error paths, so the error page is themed too.
                injectCSS();
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {
            // Later tasks that are not forced reuse this doc instead of reloading.
            pageDoc = doc; // cache the result doc

            setToolbarTitle();
            swipeView.setRefreshing(false);

            try {
                String html = doc.toString();
                // load html into web view
                myWebView.loadDataWithBaseURL("http://www.scp-wiki.net", html, "text/html", "UTF-8", null);

                // Save page as last visited
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString(getString(R.string.pref_last_visited_key), currentURL.toString());
                // commit() writes synchronously before returning.
                editor.commit();
            } catch (NullPointerException e) {
                // Unable to display given document
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Unable to display page " + doc.baseUri(), Toast.LENGTH_SHORT).show();
            }
        }

        private void injectCSS() {
            InputStream styleStream = null, fontSizeStream = null, fontStream = null, baseStream = null;
            String fontsizestring = "", base = "", style = "", font = "";
            if (isAdded() && getActivity() != null) {
                try {
                    String theme = Tools.theme;
                    // Decide the base css file
                    if (theme.equals(getString(R.string.pref_theme_dark))) {
                        styleStream = getResources().openRawResource(R.raw.css_style_dark);
                    } else if (theme.equals(getString(R.string.pref_theme_oled))) {
                        styleStream = getResources().openRawResource(R.raw.css_style_oled);
                    } else if (theme.equals(getString(R.string.pref_theme_manila))) {
                        styleStream = getResources().openRawResource(R.raw.css_style_manila);
                    } else { // default: light theme
                        styleStream = getResources().openRawResource(R.raw.css_style_light);
                    }
                    // Open fontsize string
                    fontSizeStream = getResources().openRawResource(R.raw.font_size_template);
                    // Open font template
                    fontStream = getResources().openRawResource(R.raw.font_template);
                    // Open main style attributes
                    baseStream = getResources().openRawResource(R.raw.base);

                    style = Tools.readStreamAsString(styleStream) + "\n";

                    // A setting like "125%" becomes 125.0, then 1.25, then "1.25em" in the
                    // template.
                    double fontsizenum = Double.parseDouble(Tools.fontsize.replace("%", ""));

                    fontsizestring = Tools.readStreamAsString(fontSizeStream) + "\n";
                    fontsizestring = fontsizestring.replaceAll("REPLACE", String.format(Locale.ROOT, "%.2fem", fontsizenum / 100));

                    base = Tools.readStreamAsString(baseStream) + "\n";

                    // The font block is included only when a font other than the "none" choice is
                    // set.
                    if (!Tools.font.equals(getString(R.string.pref_font_none))) {
                        // Attach font css file to the style css
                        font = Tools.readStreamAsString(fontStream) + "\n";
                        font = font.replaceAll("REPLACE", Tools.font);
                    }

                    baseStream.close();
                    fontStream.close();
                    fontSizeStream.close();
                    styleStream.close();
                } catch (IOException ex) {
                    // Fall back to no injected styles
                    style = "";
                    fontsizestring = "";
                    base = "";
                    font = "";
                }

                // Attach theme style css to html
                Element existingStyle = doc.select("#scpreaderstyle").first();
                if (existingStyle != null)
                    existingStyle.remove();
                // The block is prepended in the order base, theme, font size, font, so later parts
                // win over earlier ones at equal specificity. Because it is prepended, the page's
                // own later rules of equal specificity still take precedence.
                doc.head().prepend("<style id=\"scpreaderstyle\">" + base + style + fontsizestring + font + "</style>");
            }
        }
    }

    private void setToolbarTitle() {
        // Set new title according to SCP name
        if (this.isAdded() && getActivity() != null) {
            // Attempt to get title from SCPList
            SCP scp = SCPList.getScpByUrl(currentURL.toString());
            if (scp != null) {
                // The list name is preferred over the page title. Both pass through Html.fromHtml
                // because they may contain markup or entities.
                getActivity().setTitle(Html.fromHtml(scp.Name));
            } else {
                // Use document title
                getActivity().setTitle(Html.fromHtml(pageDoc.title()));
            }
        }
    }

    public class ArticleWebViewClient extends WebViewClient {
        // For modern devices
        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String targetUrl = request.getUrl().toString();
            if (isWikiUrl(targetUrl)) {
                // Open links from domain in same app
                makeNewArticleFragment(targetUrl);
            } else {
                // Open with the default browser
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                startActivity(i);
            }
            // Returning true stops the WebView from navigating itself. Every link becomes either a
            // new fragment on the back stack or an external intent.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isWikiUrl(url)) {
                // Open links from domain in same app
                makeNewArticleFragment(url);
            } else {
                // Open with the default browser
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
            return true;
        }

        private boolean isWikiUrl(String url) {
            String host = Uri.parse(url).getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            for (String domain : new String[]{"scp-wiki.net", "scp-wiki.wikidot.com", "scpwiki.com"}) {
                if (host.equals(domain) || host.endsWith("." + domain)) return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);

            // Scroll to the current position in order to return to the last scroll position
            if (webViewY > 0) view.scrollTo(0, webViewY);
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.e("ArticleFragment", "The WebView rendering process crashed on " + currentURL);
            // Returning true reports the crash as handled, so the app process is not killed. After
            // that, this WebView instance can no longer render.
            return true;
        }
    }
}
