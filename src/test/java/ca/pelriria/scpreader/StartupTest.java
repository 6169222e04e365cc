/*
 * Covers start-up behaviour that depends on how often the app was opened, and on user data left in
 * older file formats. startAfterOpens launches and destroys the app once, then sets the
 * times-opened count and launches again, so the count passed decides which prompt the second start
 * sees. No purchase completes in these tests, so ad removal ends in an error toast and the ad
 * stays visible.
 */
package ca.pelriria.scpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import ca.pelriria.scpreader.userData.ReadListController;
import ca.pelriria.scpreader.userData.model.DownloadedArticle;
import ca.pelriria.scpreader.userData.model.FavoritedArticle;
import ca.pelriria.scpreader.views.WikiPageActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** What happens around the app's start: the ad removal and review prompts, and older data. */
public class StartupTest extends AppTest {
    /** Starts the app once before, so that this start is not the first one ever. */
    private WikiPageActivity startAfterOpens(int timesOpened) {
        // The first launch is destroyed before the count is written, so the second launch reads
        // the value set here.
        launch().pause().stop().destroy();
        pref(R.string.pref_times_opened_key, timesOpened);
        return launch().get();
    }

    @Test
    public void removeAdsWithoutAStoreStaysUnpaid() throws Exception {
        // After nine prior opens the support dialog appears. Accepting it, and later the drawer
        // entry, both end in the connection toast, and the bottom ad stays visible.
        WikiPageActivity activity = startAfterOpens(9);
        assertTrue(latestDialogText().contains("Please support the development of SCP Reader"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cannot connect to Google Play", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        clickDrawer(activity, "Remove ads");
        assertEquals("Cannot connect to Google Play", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_ad).getVisibility());
    }

    @Test
    public void reviewPromptAtTheSixtyFifthOpenKeepsTheStart() throws Exception {
        // At 64 opens the start must still load the last page and keep the activity running, with
        // no support dialog on screen.
        pref(R.string.pref_last_visited_key, "https://scp-wiki.wikidot.com/scp-173");
        offlinePage("scp-173", "<html><body>Statue</body></html>");
        WikiPageActivity activity = startAfterOpens(64);
        assertTrue(loadedHtml(activity).contains("Statue"));
        assertFalse(activity.isFinishing());
        assertTrue(latestDialog() == null || !latestDialogText().contains("Please support"));
    }

    @Test
    public void olderVersionDataMovesToTheNewFilesAndShows() throws Exception {
        File files = context.getFilesDir();
        // Older line-based files are written here, with a path and then a title for favorites and
        // downloads and a path alone for read. The launch must convert them into the _v2.json
        // files.
        FileUtils.writeStringToFile(new File(files, "favorites"), "/scp-173\nSCP-173 - The Sculpture\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(files, "read"), "/scp-002\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(files, "downloaded"), "scp-005\nSCP-005 - Skeleton Key\n", StandardCharsets.UTF_8);

        WikiPageActivity activity = launch().get();

        assertTrue(FileUtils.readFileToString(new File(files, "favorites_v2.json"), StandardCharsets.UTF_8).contains("SCP-173 - The Sculpture"));
        assertTrue(FileUtils.readFileToString(new File(files, "read_v2.json"), StandardCharsets.UTF_8).contains("/scp-002"));
        assertTrue(FileUtils.readFileToString(new File(files, "downloaded_v2.json"), StandardCharsets.UTF_8).contains("SCP-005 - Skeleton Key"));
        // Looking up a full URL finds the read entry that was stored as a bare path.
        assertTrue(ReadListController.IsRead("https://scp-wiki.wikidot.com/scp-002"));

        // The converted entries must also appear on the Favorites and Downloaded Articles screens.
        clickDrawer(activity, "Favorites");
        assertEquals("SCP-173 - The Sculpture", ((FavoritedArticle) listAdapter(activity, R.id.favorites_listing).getItem(0)).title);
        clickDrawer(activity, "Downloaded Articles");
        assertEquals("SCP-005 - Skeleton Key", ((DownloadedArticle) listAdapter(activity, R.id.downloaded_listing).getItem(0)).title);
    }
}
