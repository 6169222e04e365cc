/*
 * Checks what the article screen does with a page fetched from the test server. Each test loads
 * the served HTML through a VIEW intent, parses what reached the WebView with Jsoup, and asserts
 * which parts were removed, added or marked.
 */
package ca.pelriria.scpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import ca.pelriria.scpreader.userData.ReadListController;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;

public class ArticleNetworkTest extends AppTest {
    private Document open(String url) throws Exception {
        // Launches the app with a VIEW intent for the address, as a tapped link would. It then
        // parses the HTML the top article handed to its WebView, and loadedHtml waits up to 20
        // seconds for it.
        return Jsoup.parse(loadedHtml(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get()));
    }

    @Test
    public void fetchedPageIsCleanedStyledAndMarksReadLinks() throws Exception {
        siteFile("scp-173/index.html", "<html><head><title>SCP-173 - SCP Foundation</title>"
                + "<script>googletag.cmd.push(1)</script></head><body>"
                + "<div id=\"header\">Site header</div><div id=\"side-bar\">Side bar</div>"
                + "<div id=\"page-content\"><p>Moves when unobserved.</p>"
                + "<a href=\"/scp-002\">read one</a> <a href=\"/scp-005\">unread one</a>"
                + "<div class=\"licensebox\">License box</div></div>"
                + "<div id=\"license-area\">License</div><div id=\"footer\">Footer</div></body></html>");
        serve();
        // The set-up empties the read store, so it is initialized, given scp-002 and committed
        // before launch. The page then renders with that link already marked.
        ReadListController.init(context);
        ReadListController.addToRead("https://scp-wiki.wikidot.com/scp-002");
        ReadListController.commit(context);

        Document page = open("https://www.scp-wiki.net/scp-173");

        assertTrue(page.text().contains("Moves when unobserved."));
        for (String removed : new String[]{"#header", "#side-bar", "#license-area", ".licensebox", "#footer"}) {
            assertTrue(removed, page.select(removed).isEmpty());
        }
        assertFalse(page.html().contains("googletag"));
        assertNotNull(page.selectFirst("head > style#scpreaderstyle"));
        // The $= selector matches links whose href ends in /scp-002. The read link must carry
        // exactly one material-icons mark and the unread scp-005 link none.
        assertEquals(1, page.select("a[href$=/scp-002] i.material-icons").size());
        assertTrue(page.select("a[href$=/scp-005] i.material-icons").isEmpty());
    }

    @Test
    public void missingPageSaysItDoesNotExist() throws Exception {
        serve();
        // Nothing is served for scp-404, so the app shows its own message in main-content.
        Document page = open("https://scp-wiki.wikidot.com/scp-404");
        assertEquals("This page doesn't exist yet!", page.getElementById("main-content").text());
    }
}
