/*
 * Drives the main SCP listing through a launched WikiPageActivity and checks row text, drawable
 * resource ids and the user data files that clicks write. Each test opens a screen from the
 * drawer, then reads rows by inflating them through the list's own adapter. The activity field is
 * set by openSeries or by the test itself, and it must be set before row or indexes are called.
 * Sorting and search finish later, so those tests poll the adapter's order with waitFor instead of
 * asserting right after the click.
 */
package ca.pelriria.scpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.pelriria.scpreader.scp.SCP;
import ca.pelriria.scpreader.scp.SCPListController;
import ca.pelriria.scpreader.userData.ReadListController;
import ca.pelriria.scpreader.views.WikiPageActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The SCP listings: a series from the drawer, its sorting, the search and the random pick. */
public class ListingTest extends AppTest {
    /**
     * This is the activity under test, and row and indexes read the listing from it, so both fail
     * with a null pointer until a test step sets it.
     */
    private WikiPageActivity activity;

    /**
     * Launches the app, picks the named series in the drawer and returns the listing's adapter as
     * listAdapter yields it.
     */
    private ListAdapter openSeries(String name) throws Exception {
        activity = launch().get();
        clickDrawer(activity, name);
        return listAdapter(activity, R.id.main_scp_listing);
    }

    /**
     * Passing null as convertView inflates a fresh row on each call, so a test that checks icons
     * after a click must keep and reuse the same row instance.
     */
    private View row(int position) {
        ListView list = activity.findViewById(R.id.main_scp_listing);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id that Robolectric's shadow recorded for the drawable, so assertions
     * compare with R.drawable constants rather than bitmaps.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Collects the index of every SCP in adapter order, from position 0 up to getCount() - 1; an
     * empty adapter gives an empty list.
     */
    private List<Integer> indexes() {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.main_scp_listing)).getAdapter();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) indexes.add(((SCP) adapter.getItem(i)).index);
        return indexes;
    }

    /**
     * Reads a user data file from the app's files directory as UTF-8, and the tests match
     * substrings in it rather than parsed JSON.
     */
    private String file(String name) throws Exception {
        return FileUtils.readFileToString(new File(context.getFilesDir(), name), StandardCharsets.UTF_8);
    }

    @Test
    public void seriesListingShowsRowsAndTogglesReadAndFavourite() throws Exception {
        ListAdapter series = openSeries("SCP Series I");
        assertEquals("SCP Series I", activity.getTitle().toString());
        assertEquals(14, series.getCount());
        View sculpture = row(9);
        assertEquals("SCP-173 - The Sculpture", text(sculpture, R.id.list_item_string));
        assertEquals("Rating: 4850", text(sculpture, R.id.list_item_rating));
        assertEquals(R.drawable.class_euclid_dark_theme, icon(sculpture, R.id.class_icon));
        assertEquals(R.drawable.class_safe_dark_theme, icon(row(1), R.id.class_icon));
        assertEquals(R.drawable.class_keter_dark_theme, icon(row(2), R.id.class_icon));

        // Read and favourite each take one click, and the second read click below undoes the
        // first; the file is checked after each change.
        sculpture.findViewById(R.id.read_btn).performClick();
        sculpture.findViewById(R.id.fav_btn).performClick();
        assertEquals(R.drawable.icon_read_dark_theme, icon(sculpture, R.id.read_btn));
        assertEquals(R.drawable.icon_fav_dark_theme, icon(sculpture, R.id.fav_btn));
        assertTrue(file("read_v2.json").contains("/scp-173"));
        assertTrue(file("favorites_v2.json").contains("SCP-173 - The Sculpture"));
        sculpture.findViewById(R.id.read_btn).performClick();
        assertEquals(R.drawable.icon_unread_dark_theme, icon(sculpture, R.id.read_btn));
        assertTrue(!file("read_v2.json").contains("/scp-173"));

        // Clicking the text container, not the buttons, opens the article, which then shows as the
        // top article URL.
        sculpture.findViewById(R.id.list_item_info_container).performClick();
        assertEquals("https://scp-wiki.wikidot.com/scp-173", topArticleUrl(activity));
    }

    @Test
    public void unratedAndUnclassedRowsInSeriesTwo() throws Exception {
        openSeries("SCP Series II");
        // An entry with no known rating shows "?", and row 5 carries the neutralized class icon.
        assertEquals("Rating: ?", text(row(2), R.id.list_item_rating));
        assertEquals(R.drawable.class_neutralized_dark_theme, icon(row(5), R.id.class_icon));
    }

    @Test
    public void sortButtonReordersByRatingUnreadFirstAndNumber() throws Exception {
        openSeries("SCP Series I");
        // The starting order is kept so that the final sort back to numerical can be compared with
        // it element by element.
        List<Integer> numerical = indexes();
        // Marking SCP-002 and SCP-173 read before sorting makes the unread-first sort move them to
        // the end, so the last three rows become 999, 2 and 173.
        ReadListController.addToRead("/scp-002");
        ReadListController.addToRead("/scp-173");

        shadowOf(activity).clickMenuItem(R.id.sort_button_toolbar);
        clickPopupItem(R.id.sort_selection_rating);
        // Each sort applies later, so waitFor polls until the expected first index appears, and
        // only then does the fuller assertion run.
        waitFor(() -> indexes().get(0) == 173);
        assertEquals(List.of(173, 682, 999, 96), indexes().subList(0, 4));

        shadowOf(activity).clickMenuItem(R.id.sort_button_toolbar);
        clickPopupItem(R.id.sort_selection_unread);
        waitFor(() -> indexes().get(0) == 5);
        assertEquals(List.of(999, 2, 173), indexes().subList(11, 14));

        shadowOf(activity).clickMenuItem(R.id.sort_button_toolbar);
        clickPopupItem(R.id.sort_selection_numerical);
        waitFor(() -> indexes().get(0) == 2);
        assertEquals(numerical, indexes());
    }

    /**
     * Opens the search dialog from the drawer, types into the EditText that findView returns from
     * its views, and confirms with the positive button.
     */
    private void search(String text) {
        clickDrawer(activity, "Search SCPs");
        findView(latestDialog().getWindow().getDecorView(), EditText.class).setText(text);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void searchMatchesNamesAndTagPrefixes() throws Exception {
        activity = launch().get();
        search("sculpture");
        // Called only to wait for the listing adapter, and its return value is not used.
        listAdapter(activity, R.id.main_scp_listing);
        assertEquals("Search Results", activity.getTitle().toString());
        assertEquals(List.of(173), indexes());

        // "thaum" finds only SCP-2000, while "aumiel", which does not start at the beginning of a
        // word, finds nothing.
        search("thaum");
        waitFor(() -> indexes().equals(List.of(2000)));
        search("aumiel");
        waitFor(() -> indexes().isEmpty());

        // An empty query is refused with a toast instead of running a search.
        search("");
        assertEquals("Please enter at least 1 character", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void randomScpOpensAnEntryOfTheList() throws Exception {
        activity = launch().get();
        clickDrawer(activity, "Random SCP");
        String url = topArticleUrl(activity);
        // The random pick cannot be predicted, so the test checks only that its URL belongs to
        // some entry of the loaded list, and it reports the URL on failure.
        assertTrue(url, SCPListController.list().stream().anyMatch(scp -> scp.fullURL.equals(url)));
    }
}
