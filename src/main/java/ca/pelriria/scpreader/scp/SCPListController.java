package ca.pelriria.scpreader.scp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.UpdateListCacheTask;
import ca.pelriria.scpreader.utils.CallbackResultListener;
import ca.pelriria.scpreader.utils.OperationResult;
import ca.pelriria.scpreader.utils.PrefsController;
import ca.pelriria.scpreader.utils.Tools;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

/**
 * All lookups read scpList directly, so loadFromCache must have succeeded first or they throw
 * NullPointerException.
 */
public class SCPListController {
    private static final String LOGTAG = "SCPListController";
    public static final int minimumScpListSchemaVersion = 1;
    public static boolean initialized;
    private static ScpList scpList;

    private SCPListController() {}

    public static ArrayList<SCP> list() {
        return scpList.scps;
    }

    public static SCP getNextScpByUrl(String url) {
        SCP res = null;
        int currScpNum = Tools.getSCPIndexByUrl(url);
        // Stopping one short keeps i + 1 in range; a match on the last entry finds no successor
        // and wraps to the first below.
        for (int i = 0; i < scpList.scps.size() - 1; i++) {
            if (scpList.scps.get(i).index == currScpNum) {
                res = scpList.scps.get(i + 1);
                break;
            }
        }

        // If for some reason doesn't match the current list, return first SCP in list
        if (res == null) {
            // With an empty list this get(0) throws IndexOutOfBoundsException.
            res = scpList.scps.get(0);
        }
        return res;
    }

    public static SCP getScpByUrl(String url) {
        SCP res = null;
        int currScpNum = Tools.getSCPIndexByUrl(url);
        for (int i = 0; i < scpList.scps.size(); i++) {
            if (scpList.scps.get(i).index == currScpNum) {
                res = scpList.scps.get(i);
                break;
            }
        }

        // Null when no entry has the number parsed from the url.
        return res;
    }

    /**
     * Loads the scp list cache from json file into memory and sorts it.
     * Does not check for a new version.
     * If failure occurs, throws to caller level.
     */
    public static void loadFromCache(Context context) throws IOException {
        Log.d(LOGTAG, "Loading list cache");
        File scpCacheFile = getCacheFile(context);
        // If list does not exist, copy seed to file
        if (!scpCacheFile.exists()) {
            initializeCache(context, scpCacheFile);
        }

        // Deserialize to list from file
        Gson gson = new Gson();
        try (FileReader reader = new FileReader(scpCacheFile)) {
            scpList = gson.fromJson(reader, ScpList.class);
        }

        // The blank list has timestamp 0, so any seed with a positive timestamp replaces it in the
        // next step.
        if (scpList == null) {
            Log.e(LOGTAG, "Failed to deserialize scp cache. Creating blank cache.");
            scpList = new ScpList(minimumScpListSchemaVersion, 0, new ArrayList<>());
        }

        // If seed list installed with APK is newest version, overwrite current list
        ScpListHeader seedListHeader;
        try (InputStreamReader seedReader = new InputStreamReader(context.getResources().openRawResource(R.raw.seed_cache_header))) {
            seedListHeader = gson.fromJson(seedReader, ScpListHeader.class);
        }
        // Only a strictly newer seed overwrites the file, which is then read back so memory
        // matches disk.
        if (seedListHeader.timestamp > scpList.timestamp) {
            Log.d(LOGTAG, "Seed cache is newer than list cache");
            initializeCache(context, scpCacheFile);
            try (FileReader reader = new FileReader(scpCacheFile)) {
                scpList = gson.fromJson(reader, ScpList.class);
            }
        }

        // Sort list
        Collections.sort(scpList.scps);

        initialized = true;
    }

    private static File getCacheFile(Context context) {
        return new File(context.getFilesDir(), context.getString(R.string.scp_list_cache_file_name));
    }

    public static boolean shouldCheckForCacheUpdate(long lastCheckTimestamp) {
        // Check at most every three days
        return System.currentTimeMillis() > lastCheckTimestamp + 259200000L;
    }

    /**
     * Checks for a new version of the cache, and if exists, pulls it and overwrites the list cache.
     * The request is made in an async task.
     * In order to keep the activity management, an activity reference needs to be passed so that
     * upon completion, the async can optionally proceed with any onComplete process only if the
     * activity exists. This is to avoid window leaks if the async completes after the activity is
     * destroyed.
     * This caller can then subscribe a post process onCompleteListener.
     */
    public static UpdateListCacheTask checkForCacheUpdateAsync(Activity activity,
                                                               CallbackResultListener<OperationResult<ScpList>> onComplete) {
        Log.d(LOGTAG, "Checking for list cache updates");

        // Update lastCheck time no matter what
        PrefsController.setLastListCacheUpdateCheck(activity, System.currentTimeMillis());

        // The callback runs on the main thread after the background work; both the cache write and
        // the caller's listener are skipped once the activity is finishing or destroyed.
        UpdateListCacheTask task = new UpdateListCacheTask(scpList.toHeader(), (result) -> {
            Log.d(LOGTAG, "List cache update finished with exit code " + (!result.success ? 1 : 0));

            // Don't do anything if activity no longer available
            if (activity.isFinishing() || activity.isDestroyed()) {
                Log.e(LOGTAG, "Activity no longer valid. Skipping list update.");
                return;
            }

            if (result.success) {
                // Load the new list
                SCPListController.updateCache(activity, result.result);
            }
            if (onComplete != null) {
                onComplete.run(result);
            }
        });
        task.execute();

        return task;
    }

    /**
     * Overwrites any existing cache file with the bundled seed list.
     */
    private static void initializeCache(Context context, File scpListFile) throws IOException {
        Log.d(LOGTAG, "Initializing list cache");
        try (InputStream stream = context.getResources().openRawResource(R.raw.seed_cache);
             OutputStream out = new FileOutputStream(scpListFile)) {
            IOUtils.copy(stream, out);
        }
    }

    private static void updateCache(Context context, ScpList newScpList) {
        File cacheFile = getCacheFile(context);
        Gson gson = new Gson();

        try (OutputStream out = new FileOutputStream(cacheFile)) {
            IOUtils.write(gson.toJson(newScpList), out, StandardCharsets.UTF_8);
            Log.d(LOGTAG, "Wrote new SCP list to file");

            // Memory is switched only after the whole JSON was written, so a failed write leaves
            // the in-memory list unchanged.
            scpList = newScpList;
            Collections.sort(scpList.scps);
        } catch (IOException e) {
            // Something went wrong and can't guarantee what the error was so just continue on like nothing happened
            Log.e(LOGTAG, "Could not write new SCP list to file", e);
        }
    }
}
