/*
 * Holds the in-memory list of SCP entries as a single static list, filled from a bundled raw
 * resource and looked up by the number in an entry's URL. The list is null until clearList or
 * loadFromCache runs, and every lookup reads it through get().
 */
package ca.pelriria.scpreader.utils;

import android.content.Context;
import android.util.Log;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.SCP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class SCPList {
    private static ArrayList<SCP> SCPs;
    private SCPList(){}

    public static void clearList() {
        SCPs = new ArrayList<>();
    }

    public static ArrayList<SCP> get() {
        return SCPs;
    }

    /**
     * Matches SCP.index against the number Tools.getSCPIndexByUrl extracts; the loop stops one
     * short of the end so i + 1 stays in range. A match on the last entry, no match, or a URL
     * without a number (index 0) all return the first entry; an empty list throws
     * IndexOutOfBoundsException.
     */
    public static SCP getNextScpByUrl(String url) {
        int index = Tools.getSCPIndexByUrl(url);
        for (int i = 0; i < get().size() - 1; i++) {
            SCP scp = get().get(i);
            if (scp.index == index) {
                return get().get(i + 1);
            }
        }
        // Falls back to the first SCP
        return get().get(0);
    }

    public static SCP getScpByUrl(String url) {
        int index = Tools.getSCPIndexByUrl(url);
        for (int i=0; i<get().size(); i++) {
            SCP scp = get().get(i);
            if (scp.index == index) {
                return get().get(i);
            }
        }
        return null;
    }

    /**
     * Writes three lines per entry, number, name and full URL, with newlines stripped so each
     * field stays on one line.
     */
    public static void writeToCache(Context c) {
        try (OutputStream os = c.openFileOutput (c.getString(R.string.cached_scp_list_file_name), Context.MODE_PRIVATE);
             OutputStreamWriter outputWriter = new OutputStreamWriter(os)) {
            for (SCP s : SCPs) {
                outputWriter.write(s.Number.replace("\n","")+"\n");
                outputWriter.write(s.Name.replace("\n","")+"\n");
                outputWriter.write(s.fullURL.replace("\n","") + "\n");
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public static void loadFromCache(Context c) throws IOException {
        // The list is reset first, so an exception partway through leaves only the entries read so
        // far.
        clearList();
        InputStream is = c.getResources().openRawResource(R.raw.list_cache);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String number;
        // Each entry spans five lines: number, name, url, rating, tier
        while ((number = reader.readLine()) != null) {
            String name = reader.readLine();
            String url = reader.readLine();
            String r = reader.readLine();
            String tier = reader.readLine();

            int rating;
            // A missing rating line at the end of the resource also lands in the catch, since
            // parseInt(null) throws NumberFormatException; the entry then gets Integer.MIN_VALUE
            // as its rating.
            try {
                rating = Integer.parseInt(r);
            } catch (NumberFormatException nfe) {
                Log.w("SCPList", "Unable to parse rating for " + name );

                rating = Integer.MIN_VALUE;
            }
            get().add(new SCP(number, name, url, tier, rating));
        }
        reader.close();
        is.close();
    }
}
