/*
 * Tests offline downloads end to end: a download is asked for from the series listing or the more
 * menu, the test starts BulkDLService with the requested intent, and waits on its notification
 * title. The files written under webcache, the downloaded store and its JSON file, and the offline
 * reading of saved pages are then checked.
 */
package ca.pelriria.scpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import ca.pelriria.scpreader.userData.DownloadedListController;
import ca.pelriria.scpreader.userData.model.DownloadedArticle;
import ca.pelriria.scpreader.views.WikiPageActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;

/** Offline downloads, started from the app and run by BulkDLService against the stand-in wiki. */
public class DownloadTest extends AppTest {
    /**
     * Folder of a saved page under files/webcache, e.g. webcache/scp-173.
     */
    private File cached(String path) {
        return new File(context.getFilesDir(), "webcache/" + path);
    }

    /**
     * The downloaded store as written to downloaded_v2.json.
     */
    private String stored() throws Exception {
        return FileUtils.readFileToString(new File(context.getFilesDir(), "downloaded_v2.json"), StandardCharsets.UTF_8);
    }

    /** Serves the site, then downloads series I with the listing's toolbar button. */
    private BulkDLService downloadSeriesOne(WikiPageActivity activity) throws Exception {
        serve();
        allowNotifications();
        clickDrawer(activity, "SCP Series I");
        // Waits for the listing's adapter, so the toolbar button acts on a loaded list. The dialog
        // is then confirmed, and the service is started with the intent the app sent.
        listAdapter(activity, R.id.main_scp_listing);
        shadowOf(activity).clickMenuItem(R.id.bulk_dl_button);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return startRequestedDownload().get();
    }

    @Test
    public void seriesListingDownloadSavesPagesImagesAndListsThem() throws Exception {
        // Only two of series I's pages are served: scp-173, with an image and a relative discuss
        // link, and scp-002.
        siteFile("scp-173/index.html", "<html><head><title>SCP-173</title></head><body><div id=\"page-content\">"
                + "<img class=\"image\" src=\"/local--files/scp-173/statue.png\"><p>Statue</p></div>"
                + "<a id=\"discuss-button\" href=\"/forum/t-1/scp-173\">Discuss</a></body></html>");
        // The image bytes are only compared, never decoded, so plain text is enough.
        siteFile("local--files/scp-173/statue.png", "not really a png");
        siteFile("scp-002/index.html", "<html><head><title>SCP-002</title></head><body><div id=\"page-content\"><p>Room</p></div></body></html>");
        WikiPageActivity activity = launch().get();
        downloadSeriesOne(activity);
        String result = awaitDownloadEnd();

        assertTrue(result, result.startsWith("Downloaded 2/14 articles"));
        File image = new File(cached("scp-173"), "statue.png");
        assertEquals("not really a png", FileUtils.readFileToString(image, StandardCharsets.UTF_8));
        Element img = Jsoup.parse(new File(cached("scp-173"), "index.html")).selectFirst("img");
        assertEquals("file://" + image.getAbsolutePath(), img.attr("src"));
        assertTrue(new File(cached("scp-002"), "index.html").exists());
        // Unserved entries such as scp-005 leave no folder behind.
        assertFalse(cached("scp-005").exists());
        assertEquals(2, DownloadedListController.Downloaded.size());
        assertTrue(stored().contains("SCP-173 - The Sculpture") && stored().contains("SCP-002"));

        // With the server stopped, everything below must come from the saved copies.
        stopServer();
        clickDrawer(activity, "Downloaded Articles");
        ListView downloaded = activity.findViewById(R.id.downloaded_listing);
        waitFor(() -> downloaded.getAdapter() != null);
        assertEquals(2, downloaded.getAdapter().getCount());
        // The Downloaded listing shows scp-002 before scp-173.
        assertEquals("scp-002", ((DownloadedArticle) downloaded.getAdapter().getItem(0)).url);
        assertEquals("scp-173", ((DownloadedArticle) downloaded.getAdapter().getItem(1)).url);

        downloaded.getAdapter().getView(1, null, downloaded).findViewById(R.id.downloaded_item_string).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loadedHtml(activity).contains("Statue"));
        shadowOf(activity).clickMenuItem(R.id.more_button);
        clickPopupItem(R.id.moremenu_open_comments_in_browser);
        // The saved link was relative, "/forum/t-1/scp-173", yet the browser gets the full wikidot
        // address.
        assertEquals("https://scp-wiki.wikidot.com/forum/t-1/scp-173", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void savedPageFollowsLinksAtDepthOneAndDropsFailedPages() throws Exception {
        siteFile("scp-005/index.html", "<html><head><title>SCP-005</title></head><body><div id=\"page-content\">"
                + "<a href=\"/scp-173\">linked</a> <a href=\"/scp-404\">missing</a></div></body></html>");
        siteFile("scp-173/index.html", "<html><head><title>SCP-173</title></head><body><div id=\"page-content\">Statue</div></body></html>");
        serve();
        allowNotifications();
        // Download depth is kept as a string preference; "1" follows links one level deep.
        pref(R.string.pref_download_levels_key, "1");
        // The last visited page is scp-005, so the launch opens it and Save offline acts on it.
        pref(R.string.pref_last_visited_key, "https://scp-wiki.wikidot.com/scp-005");
        WikiPageActivity activity = launch().get();
        loadedHtml(activity);

        shadowOf(activity).clickMenuItem(R.id.more_button);
        clickPopupItem(R.id.moremenu_save_offline);
        startRequestedDownload();
        awaitDownloadEnd();

        assertTrue(new File(cached("scp-005"), "index.html").exists());
        assertTrue(new File(cached("scp-173"), "index.html").exists());
        // The scp-404 link fails to download, so it gets no folder, no entry in the store and no
        // line in the JSON file.
        assertFalse(cached("scp-404").exists());
        assertTrue(DownloadedListController.IsInDownloaded("scp-173"));
        assertFalse(DownloadedListController.IsInDownloaded("scp-404"));
        assertTrue(stored().contains("scp-005") && !stored().contains("scp-404"));
    }

    @Test
    public void stopEndsARunningDownload() throws Exception {
        // Every page of series I, each with a large image so that the download takes a while
        FileUtils.writeByteArrayToFile(new File(site.getRoot(), "big.png"), new byte[1 << 20]);
        for (int i : new int[]{2, 5, 8, 12, 17, 49, 55, 96, 106, 173, 500, 682, 914, 999}) {
            siteFile(String.format("scp-%03d/index.html", i),
                    "<html><body><div id=\"page-content\"><img class=\"image\" src=\"/big.png\"></div></body></html>");
        }
        BulkDLService service = downloadSeriesOne(launch().get());
        // The notification appears only once the service is running, and only then does it carry
        // the Stop action.
        waitFor(() -> downloadNotification() != null);

        Notification.Action stop = downloadNotification().actions[0];
        assertEquals("Stop", stop.title.toString());
        // Delivers the intent saved in Stop's PendingIntent to the running service, as the system
        // would, with a new start id of 2.
        service.onStartCommand(shadowOf(stop.actionIntent).getSavedIntent(), 0, 2);
        String result = awaitDownloadEnd();

        // The run must end early, with fewer than fourteen pages and fewer than fourteen stored
        // entries.
        assertFalse(result, result.startsWith("Downloaded 14/14"));
        assertTrue(DownloadedListController.Downloaded.size() < 14);
    }
}
