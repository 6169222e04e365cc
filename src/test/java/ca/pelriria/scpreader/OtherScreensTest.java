/*
 * Walks the drawer's secondary screens on a launched WikiPageActivity and checks their lists
 * against string arrays and user data files. The favorites and downloaded tests seed a controller,
 * commit it to disk, and then null its in-memory field so that the launch loads the list from the
 * file. Row views are inflated fresh from each list's adapter and clicked directly, and dialogs
 * are answered through clickDialogButton.
 */
package ca.pelriria.scpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import ca.pelriria.scpreader.userData.DownloadedListController;
import ca.pelriria.scpreader.userData.FavoritesListController;
import ca.pelriria.scpreader.userData.model.DownloadedArticle;
import ca.pelriria.scpreader.userData.model.FavoritedArticle;
import ca.pelriria.scpreader.utils.PrefsController;
import ca.pelriria.scpreader.views.WikiPageActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The drawer's other screens: page categories, favorites, downloaded articles, privacy policy. */
public class OtherScreensTest extends AppTest {
    /**
     * Inflates the row at the given position with a null convertView, so after a deletion the
     * tests fetch position 0 again rather than reuse an old row.
     */
    private static View row(WikiPageActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void eachPageCategoryListsItsPagesAndOpensThem() throws Exception {
        WikiPageActivity activity = launch().get();
        // Each pair holds a drawer label and the path its first row opens, and names holds the
        // string array at the same index, so both arrays must stay in the same order.
        String[][] categories = {
                {"Library", "/tales-hub"}, {"Tales", "/tales-by-title"}, {"Canons", "/canon-hub"},
                {"Groups of Interest", "/groups-of-interest"}, {"Background", "/object-classes"},
                {"Info Pages", "/about-the-scp-foundation"}};
        int[] names = {R.array.library_names, R.array.tales_names, R.array.canons_names,
                R.array.gois_names, R.array.background_names, R.array.info_names};
        for (int i = 0; i < categories.length; i++) {
            clickDrawer(activity, categories[i][0]);
            ListAdapter pages = listAdapter(activity, R.id.other_pages_listview);
            assertEquals(categories[i][0], activity.getTitle().toString());
            // The row count must equal the length of that category's name array.
            assertEquals(context.getResources().getStringArray(names[i]).length, pages.getCount());

            row(activity, R.id.other_pages_listview, 0).findViewById(R.id.other_pages_list_text).performClick();
            // Opening the first row must show that path under the wiki's base URL.
            assertEquals("https://scp-wiki.wikidot.com" + categories[i][1], topArticleUrl(activity));
        }
    }

    @Test
    public void favoritesListOpensAndRemoves() throws Exception {
        // init comes before the adds, commit writes the file, and nulling Favorites makes the
        // launch read the file back.
        FavoritesListController.init(context);
        FavoritesListController.addToFavorites("https://scp-wiki.wikidot.com/scp-173", "SCP-173 - The Sculpture");
        FavoritesListController.addToFavorites("https://scp-wiki.wikidot.com/tales-hub", "Tales Hub");
        FavoritesListController.commit(context);
        FavoritesListController.Favorites = null;
        WikiPageActivity activity = launch().get();

        clickDrawer(activity, "Favorites");
        ListAdapter favorites = listAdapter(activity, R.id.favorites_listing);
        assertEquals(2, favorites.getCount());
        // Item 1 is Tales Hub, the second one added, so the list keeps insertion order here.
        assertEquals("Tales Hub", ((FavoritedArticle) favorites.getItem(1)).title);

        // The favourite button on row 0 removes SCP-173 from both the adapter and the file, which
        // leaves Tales Hub at row 0, and that row then opens its page.
        row(activity, R.id.favorites_listing, 0).findViewById(R.id.fav_listing_fav_btn).performClick();
        assertEquals(1, favorites.getCount());
        assertFalse(FileUtils.readFileToString(new File(context.getFilesDir(), "favorites_v2.json"), StandardCharsets.UTF_8).contains("scp-173"));

        row(activity, R.id.favorites_listing, 0).findViewById(R.id.favorites_item_string).performClick();
        assertEquals("https://scp-wiki.wikidot.com/tales-hub", topArticleUrl(activity));
    }

    /**
     * Writes an offline page for the path and records it as downloaded, then returns the file
     * expected under webcache so the test can check that deletion removes it.
     */
    private File download(String path, String title) throws Exception {
        offlinePage(path, "<html><body>" + title + "</body></html>");
        DownloadedListController.addToDownloaded(path, title);
        return new File(context.getFilesDir(), "webcache/" + path);
    }

    @Test
    public void downloadedArticlesListInOrderAndDelete() throws Exception {
        // The pages are added in a different order than the one checked below, which shows that
        // the list is ordered by URL: scp-002, scp-005, scp-173, tales-hub.
        DownloadedListController.init(context);
        File tales = download("tales-hub", "Tales Hub");
        File sculpture = download("scp-173", "SCP-173 - The Sculpture");
        File room = download("scp-002", "SCP-002 - The Living Room");
        File key = download("scp-005", "SCP-005 - Skeleton Key");
        DownloadedListController.commit(context);
        DownloadedListController.Downloaded = null;
        WikiPageActivity activity = launch().get();

        clickDrawer(activity, "Downloaded Articles");
        ListAdapter downloaded = listAdapter(activity, R.id.downloaded_listing);
        String[] order = {"scp-002", "scp-005", "scp-173", "tales-hub"};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], ((DownloadedArticle) downloaded.getItem(i)).url);
        }

        // The first deletion is confirmed with the positive button, which removes the file and the
        // entry and brings the count from 4 down to 3.
        row(activity, R.id.downloaded_listing, 0).findViewById(R.id.del_listing_fav_btn).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(room.exists());
        assertFalse(DownloadedListController.IsInDownloaded("scp-002"));
        assertEquals(3, downloaded.getCount());

        row(activity, R.id.downloaded_listing, 0).findViewById(R.id.del_listing_fav_btn).performClick();
        // The neutral button also deletes scp-005 and sets promptDeletion to false, so later
        // deletions skip the dialog.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(key.exists());
        assertFalse(PrefsController.promptDeletion);

        // The third deletion must show no new prompt, since latestDialog is still the earlier one
        // and no longer showing, yet the scp-173 file is gone and one row is left.
        android.app.Dialog prompt = latestDialog();
        row(activity, R.id.downloaded_listing, 0).findViewById(R.id.del_listing_fav_btn).performClick();
        assertTrue(latestDialog() == prompt && !prompt.isShowing());
        assertFalse(sculpture.exists());
        assertEquals(1, downloaded.getCount());

        // Delete all removes the whole webcache directory and rewrites the index as an empty JSON
        // object, while the adapter's refresh is awaited.
        shadowOf(activity).clickMenuItem(R.id.delete_all_button_toolbar);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(tales.getParentFile().exists());
        ListView list = activity.findViewById(R.id.downloaded_listing);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals("{}", FileUtils.readFileToString(new File(context.getFilesDir(), "downloaded_v2.json"), StandardCharsets.UTF_8));
    }

    @Test
    public void privacyPolicyOpensInTheBrowser() throws Exception {
        WikiPageActivity activity = launch().get();
        clickDrawer(activity, "Privacy Policy");
        // Privacy Policy must start exactly one VIEW intent for the policy site, with nothing
        // started after it.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://privacypolicies.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
