/*
 * Drives the article screen from pages saved into the offline cache, so no server runs here.
 * WebView link handling, the toolbar buttons and each entry of the more menu are checked against
 * the stores and the intents they produce, and the back key is checked against the fragment back
 * stack.
 */
package ca.pelriria.scpreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import ca.pelriria.scpreader.userData.FavoritesListController;
import ca.pelriria.scpreader.userData.ReadListController;
import ca.pelriria.scpreader.views.ArticleFragment;
import ca.pelriria.scpreader.views.ListingFragment;
import ca.pelriria.scpreader.views.WikiPageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The article screen: its links, its toolbar buttons, its more menu and the back key. */
public class ArticleScreenTest extends AppTest {
    /**
     * Every page gets a discuss-button link to a forum thread named after its path, which the
     * comments action later opens. The method returns only once the article has loaded its HTML,
     * so callers act on a shown page.
     */
    private WikiPageActivity openOffline(String path, String body) throws Exception {
        offlinePage(path, "<html><head><title>" + path + "</title></head><body><div id=\"page-content\">" + body + "</div>"
                + "<a id=\"discuss-button\" href=\"https://scp-wiki.wikidot.com/forum/t-1/" + path + "\">Discuss</a></body></html>");
        WikiPageActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://scp-wiki.wikidot.com/" + path))).get();
        loadedHtml(activity);
        return activity;
    }

    /**
     * Reads the activity the app asked to start and requires a VIEW action, which is how pages are
     * sent to the browser.
     */
    private static Intent browserIntent(WikiPageActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void wikiLinksOpenOnTheBackStackAndOtherSitesInTheBrowser() throws Exception {
        WikiPageActivity activity = openOffline("scp-173", "Statue");
        WebView webView = activity.findViewById(R.id.webview);

        // Calls the WebViewClient directly, as a tap on a link in the page would. A wiki link
        // pushes a new article, leaving one back-stack entry.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://scp-wiki.wikidot.com/scp-002");
        assertEquals("https://scp-wiki.wikidot.com/scp-002", topArticleUrl(activity));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // A link to another site opens the browser instead, and the back stack stays at one entry.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/elsewhere");
        assertEquals("https://example.org/elsewhere", browserIntent(activity).getDataString());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void nextOpensTheFollowingEntryAndMarksThisOneRead() throws Exception {
        WikiPageActivity activity = openOffline("scp-173", "Statue");
        Menu toolbar = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // On a numbered page the toolbar offers Next and hides Mark as read.
        assertTrue(toolbar.findItem(R.id.next_article_button).isVisible());
        assertFalse(toolbar.findItem(R.id.mark_read_button_toolbar).isVisible());

        shadowOf(activity).clickMenuItem(R.id.next_article_button);

        // scp-500 is the entry after scp-173 in the SCP list, so Next follows list order, not page
        // links.
        assertEquals("https://scp-wiki.wikidot.com/scp-500", topArticleUrl(activity));
        assertTrue(ReadListController.IsRead("https://scp-wiki.wikidot.com/scp-173"));
        // Running init again and still finding the mark shows that it was committed where init
        // reads from, not only kept in memory.
        ReadListController.init(context);
        assertTrue(ReadListController.IsRead("https://scp-wiki.wikidot.com/scp-173"));
    }

    @Test
    public void markAsReadOnAnUnnumberedPage() throws Exception {
        WikiPageActivity activity = openOffline("tales-hub", "Tales");
        // tales-hub has no SCP number, so the toolbar shows Mark as read in place of Next.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mark_read_button_toolbar).isVisible());

        shadowOf(activity).clickMenuItem(R.id.mark_read_button_toolbar);

        assertEquals("Marked as read", ShadowToast.getTextOfLatestToast());
        // The read entry for this page is checked under its path, "/tales-hub".
        assertTrue(ReadListController.IsRead("/tales-hub"));
    }

    @Test
    public void moreMenuActsOnThePage() throws Exception {
        allowNotifications();
        WikiPageActivity activity = openOffline("scp-173", "Statue");
        String url = "https://scp-wiki.wikidot.com/scp-173";

        // The more menu is reopened before every item, so clickPopupItem always taps the newest
        // popup. Toggling read twice marks the page and then unmarks it.
        shadowOf(activity).clickMenuItem(R.id.more_button);
        clickPopupItem(R.id.moremenu_toggle_read);
        assertTrue(ReadListController.IsRead(url));
        shadowOf(activity).clickMenuItem(R.id.more_button);
        clickPopupItem(R.id.moremenu_toggle_read);
        assertFalse(ReadListController.IsRead(url));

        shadowOf(activity).clickMenuItem(R.id.more_button);
        clickPopupItem(R.id.moremenu_toggle_fav);
        // The favorite is keyed by path and titled with the list's full name, not the page title,
        // which here is just "scp-173".
        assertEquals("SCP-173 - The Sculpture", FavoritesListController.Favorites.get("/scp-173").title);

        // The HTML is captured before the theme override so the wait can detect the reload. The
        // default page uses #282828 and the override gives #FFFFFF.
        String darkPage = loadedHtml(activity);
        shadowOf(activity).clickMenuItem(R.id.more_button);
        clickPopupItem(R.id.moremenu_override_theme);
        WebView webView = activity.findViewById(R.id.webview);
        waitFor(() -> !shadowOf(webView).getLastLoadDataWithBaseURL().data.equals(darkPage));
        assertTrue(loadedHtml(activity).contains("background-color: #FFFFFF"));
        assertTrue(darkPage.contains("background-color: #282828"));

        shadowOf(activity).clickMenuItem(R.id.more_button);
        clickPopupItem(R.id.moremenu_save_offline);
        Intent download = shadowOf(activity).getNextStartedService();
        // Save offline starts the download service with the page's path, without host or slash.
        assertArrayEquals(new String[]{"scp-173"}, download.getStringArrayExtra("relativeUrls"));

        shadowOf(activity).clickMenuItem(R.id.more_button);
        clickPopupItem(R.id.moremenu_open_in_browser);
        assertEquals(url, browserIntent(activity).getDataString());
        shadowOf(activity).clickMenuItem(R.id.more_button);
        clickPopupItem(R.id.moremenu_open_comments_in_browser);
        // Open comments goes to the page's discuss-button link.
        assertEquals("https://scp-wiki.wikidot.com/forum/t-1/scp-173", browserIntent(activity).getDataString());
    }

    @Test
    public void backKeyRemovesTheTopScreen() throws Exception {
        WikiPageActivity activity = openOffline("scp-173", "Statue");
        // The drawer puts the series listing on top of the article.
        clickDrawer(activity, "SCP Series I");
        assertTrue(activity.getTopFragment() instanceof ListingFragment);

        // A full key press, down then up, is sent. Idling the looper lets the pop finish before
        // the checks.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(activity.getTopFragment() instanceof ArticleFragment);
        assertNotEquals(null, activity.getTopFragment().getView());
        // After the pop the article is on top again with its view rebuilt, and the stack is empty,
        // so the listing was the only entry.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
