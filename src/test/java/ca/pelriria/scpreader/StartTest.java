package ca.pelriria.scpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import ca.pelriria.scpreader.views.WikiPageActivity;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherOpensTheLastVisitedPageWithItsListName() throws Exception {
        pref(R.string.pref_last_visited_key, "https://scp-wiki.wikidot.com/scp-173");
        offlinePage("scp-173", "<html><head><title>t</title></head><body><div id=\"page-content\">Moved by line of sight</div></body></html>");

        WikiPageActivity activity = launch().get();
        WebView webView = activity.findViewById(R.id.webview);
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);

        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Moved by line of sight"));
        assertEquals("SCP-173", activity.getTitle().toString());
    }
}
