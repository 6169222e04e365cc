/*
 * Checks updating the SCP list from the list server, both the check due at start and the one run
 * from Settings. serveList builds a new list from the bundled seed and serves it beside a header.
 * The tests then assert the resulting list, the cache file, the success or failure dialog and the
 * series listing.
 */
package ca.pelriria.scpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import ca.pelriria.scpreader.scp.SCP;
import ca.pelriria.scpreader.scp.SCPListController;
import ca.pelriria.scpreader.views.PreferencesActivity;
import ca.pelriria.scpreader.views.WikiPageActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The SCP list update from the list server, at start and from Settings. */
public class ListUpdateTest extends AppTest {
    /**
     * Timestamp the tests take the seed list to carry. Serving it unchanged counts as the same
     * version, and +1 counts as newer.
     */
    private static final long SEED_TIMESTAMP = 1700000000000L;

    /** Serves a list made from the seed: without its first entry, with the given ones added. */
    private JsonObject serveList(int schemaVersion, long timestamp, int... added) throws Exception {
        // The seed comes from the raw seed_cache resource. The served list keeps its other fields
        // and changes only scps, schemaVersion and timestamp.
        JsonObject list = JsonParser.parseString(IOUtils.toString(
                context.getResources().openRawResource(R.raw.seed_cache), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray scps = list.getAsJsonArray("scps");
        // Dropping the lowest entry is what the update later reports as "1 deleted".
        scps.remove(0);
        for (int index : added) {
            // Each added entry copies the new first entry, so fields such as tags and rating are
            // valid, and only name, fullName, fullURL and index are replaced.
            JsonObject scp = scps.get(0).getAsJsonObject().deepCopy();
            String number = String.format("SCP-%03d", index);
            scp.addProperty("name", number);
            scp.addProperty("fullName", number + " - Added");
            scp.addProperty("fullURL", "https://scp-wiki.wikidot.com/" + number.toLowerCase());
            scp.addProperty("index", index);
            scps.add(scp);
        }
        // Gson's asList is a view backed by the array, so sorting it reorders scps itself before
        // the list is written.
        java.util.List<com.google.gson.JsonElement> sorted = scps.asList();
        sorted.sort(java.util.Comparator.comparingInt(e -> e.getAsJsonObject().get("index").getAsInt()));
        list.addProperty("schemaVersion", schemaVersion);
        list.addProperty("timestamp", timestamp);
        siteFile("list_cache_" + timestamp + ".json", list.toString());
        siteFile("list_cache_header.json", String.format(
                "{\"schemaVersion\":%d,\"timestamp\":%d,\"numScps\":%d}", schemaVersion, timestamp, scps.size()));
        return list;
    }

    @Test
    public void dueCheckAtStartReplacesListAndCache() throws Exception {
        serveList(1, SEED_TIMESTAMP + 1, 3, 4);
        serve();
        // The set-up stores the current time as the last check; 0 makes a check due at launch.
        pref(R.string.pref_last_list_cache_update_check, 0L);

        launch();
        waitFor(() -> isScp(SCPListController.list().get(0), 3));

        // 26 seed entries minus one plus two added gives 27.
        assertEquals(27, SCPListController.list().size());
        String cache = FileUtils.readFileToString(new File(context.getFilesDir(), "scp_list_cache.json"), StandardCharsets.UTF_8);
        // The cache file must hold both a new entry and the new timestamp.
        assertTrue(cache.contains("scp-004") && cache.contains(String.valueOf(SEED_TIMESTAMP + 1)));
    }

    @Test
    public void settingsCheckCountsAgainstTheListBeforeIt() throws Exception {
        serveList(1, SEED_TIMESTAMP + 1, 3, 4);
        serve();
        ActivityController<WikiPageActivity> main = launch();

        clickPreference(openSettings(main).get(), R.string.pref_last_list_cache_update_check);
        waitFor(() -> latestDialogText().startsWith("Update successful"));

        assertEquals("Update successful: 2 added, 1 deleted, 25 updated SCPs.", latestDialogText());
        clickDrawer(main.get(), "SCP Series I");
        ListView listing = main.get().findViewById(R.id.main_scp_listing);
        waitFor(() -> listing.getAdapter() != null);
        assertTrue(isScp(listing.getAdapter().getItem(0), 3));
        assertEquals(15, listing.getAdapter().getCount());
    }

    @Test
    public void settingsCheckRefusesSameVersionOlderSchemaAndMissingHeader() throws Exception {
        // Equal timestamp: the server offers the same version.
        serveList(1, SEED_TIMESTAMP);
        serve();
        PreferencesActivity settings = openSettings(launch()).get();

        clickPreference(settings, R.string.pref_last_list_cache_update_check);
        waitFor(() -> latestDialogText().startsWith("Update failed"));
        assertEquals("Update failed: You already have the latest version", latestDialogText());

        // A newer timestamp is still refused when the schema is 0, below the expected 1.
        serveList(0, SEED_TIMESTAMP + 1, 3, 4);
        clickPreference(settings, R.string.pref_last_list_cache_update_check);
        waitFor(() -> latestDialogText().contains("schema"));
        assertEquals("Update failed: Incompatible schema version. Expected at least 1, was 0", latestDialogText());

        // Without the header the server answers 404, and the check reports that status.
        new File(site.getRoot(), "list_cache_header.json").delete();
        clickPreference(settings, R.string.pref_last_list_cache_update_check);
        waitFor(() -> latestDialogText().contains("status"));
        assertEquals("Update failed: Server returned status code 404", latestDialogText());
        // None of the failed checks changed the list, which still holds the 26 seed entries.
        assertEquals(26, SCPListController.list().size());
    }

    private static boolean isScp(Object scp, int index) {
        return ((SCP) scp).index == index;
    }
}
