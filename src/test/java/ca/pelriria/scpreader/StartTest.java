/*
 * Checks what a launch restores: the last visited page, titled with its name from the SCP list,
 * and the SCP list, taken either from the cache file or from the seed data.
 */
package ca.pelriria.scpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import ca.pelriria.scpreader.scp.SCPListController;
import ca.pelriria.scpreader.views.WikiPageActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {
    @Test
    public void launcherOpensTheLastVisitedPageWithItsListName() throws Exception {
        pref(R.string.pref_last_visited_key, "https://scp-wiki.wikidot.com/scp-173");
        // The title shown must be the list name SCP-173, not the page's own title "t".
        offlinePage("scp-173", "<html><head><title>t</title></head><body><div id=\"page-content\">Moved by line of sight</div></body></html>");

        WikiPageActivity activity = launch().get();

        assertTrue(loadedHtml(activity).contains("Moved by line of sight"));
        assertEquals("SCP-173", activity.getTitle().toString());

        // Left while the page is still loading (the load waits behind a slow task), then back
        CountDownLatch slowTask = new CountDownLatch(1);
        // A task that blocks the serial executor holds the page load until countDown, so the
        // second launch is paused and stopped while its load is still waiting, and after resume
        // the page must still load.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { slowTask.await(); } catch (InterruptedException e) { }
        });
        ActivityController<WikiPageActivity> again = launch();
        again.pause().stop();
        slowTask.countDown();
        again.start().resume();
        assertTrue(loadedHtml(again.get()).contains("Moved by line of sight"));
    }

    @Test
    public void listCacheIsKeptWhenNewerAndReplacedBySeedWhenOlderOrUnreadable() throws Exception {
        // Three cache contents are tried. The one with a large timestamp is kept as its single
        // entry, while the one with timestamp 1 and an empty file are both replaced by the 26 seed
        // entries. initialized is reset so that each launch reads the file again, and at the end
        // the file holds the seed, including SCP-173.
        File cache = new File(context.getFilesDir(), "scp_list_cache.json");
        String entry = "{\"name\":\"SCP-001\",\"fullName\":\"SCP-001 - Cached\",\"fullURL\":\"https://scp-wiki.wikidot.com/scp-001\","
                + "\"index\":1,\"tags\":\";safe;\",\"rating\":1}";
        String[] caches = {"{\"schemaVersion\":1,\"timestamp\":1800000000000,\"scps\":[" + entry + "]}",
                "{\"schemaVersion\":1,\"timestamp\":1,\"scps\":[" + entry + "]}", ""};
        int[] expected = {1, 26, 26};
        for (int i = 0; i < caches.length; i++) {
            FileUtils.writeStringToFile(cache, caches[i], StandardCharsets.UTF_8);
            SCPListController.initialized = false;
            launch();
            assertEquals(expected[i], SCPListController.list().size());
        }
        assertTrue(FileUtils.readFileToString(cache, StandardCharsets.UTF_8).contains("SCP-173 - The Sculpture"));
    }
}
