/*
 * Checks a remote JSON header against the caller's current list header on a background thread, and
 * downloads the full list only when the remote copy is newer. Both requests share one HTTP client
 * and one Gson instance. The header request must finish first, because its timestamp names the
 * list file to fetch. Every outcome, including bad status codes and exceptions, is wrapped in an
 * OperationResult that onPostExecute passes to the listener on the UI thread.
 */
package ca.pelriria.scpreader;

import android.os.AsyncTask;
import android.util.Log;

import ca.pelriria.scpreader.scp.SCPListController;
import ca.pelriria.scpreader.scp.ScpList;
import ca.pelriria.scpreader.scp.ScpListHeader;
import ca.pelriria.scpreader.utils.CallbackResultListener;
import ca.pelriria.scpreader.utils.OperationResult;

import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;

/**
 * A task for checking for and downloading new versions of the SCP list.
 */
public class UpdateListCacheTask extends AsyncTask<Void, Void, OperationResult<ScpList>> {
    private static final String LOGTAG = "UpdateListCacheTask";
    private static final int HTTP_OK = 200;

    /**
     * Header of the list the caller already holds; its timestamp and entry count are what the
     * remote header must beat.
     */
    private final ScpListHeader currentScpListHeader;
    /**
     * May be null, in which case the result is simply dropped.
     */
    private final CallbackResultListener<OperationResult<ScpList>> onComplete;

    public UpdateListCacheTask(ScpListHeader currentScpListHeader,
                               CallbackResultListener<OperationResult<ScpList>> onComplete) {
        this.onComplete = onComplete;
        this.currentScpListHeader = currentScpListHeader;
    }

    /**
     * Runs off the main thread, so the blocking HTTP calls below are allowed here.
     */
    @Override
    protected OperationResult<ScpList> doInBackground(Void... voids) {
        // Give enough time for slow connections
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(30)) // Time out to establish connection
                .setResponseTimeout(Timeout.ofSeconds(60)) // Time out while waiting for reponse
                .build();

        // Try-with-resources closes the client on every return path, including the early failure
        // returns.
        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .build()) {
            // First check the header
            Gson gson = new Gson();
            OperationResult<ScpList> result;

            HttpGet getHeader = new HttpGet(buildUri("list_cache_header.json"));
            Log.d(LOGTAG, "Requesting list header " + getHeader.getUri());

            ScpListHeader newHeader;
            // The header response is closed before the same client is reused for the list request.
            try (CloseableHttpResponse response = client.execute(getHeader)) {
                if (response.getCode() != HTTP_OK) {
                    String msg = "Server returned status code " + response.getCode();
                    Log.e(LOGTAG, msg);
                    return OperationResult.CreateFailed(msg);
                }

                newHeader = gson.fromJson(EntityUtils.toString(response.getEntity()), ScpListHeader.class);
            }

            // Make sure we're expecting a compatible schema version, otherwise we can't deserialize
            if (newHeader.schemaVersion < SCPListController.minimumScpListSchemaVersion) {
                // A remote header with a schema version below the minimum is rejected before any
                // list download.
                String msg = String.format("Incompatible schema version. Expected at least %d, was %d",
                        SCPListController.minimumScpListSchemaVersion,
                        newHeader.schemaVersion);
                Log.e(LOGTAG, msg);
                return OperationResult.CreateFailed(msg);
            }

            // Certain conditions need to be met in order to pull the new cache
            if (newHeader.timestamp <= currentScpListHeader.timestamp ||
                    newHeader.numScps < currentScpListHeader.numScps) {
                // Both rules must pass: a remote timestamp of 500 against a local 400 is still
                // refused if it lists 90 entries against a local 100, and equal timestamps are
                // refused.
                String msg = "You already have the latest version";
                Log.e(LOGTAG, msg);
                return OperationResult.CreateFailed(msg);
            }

            // The list file is named by the remote timestamp, so timestamp 500 requests
            // list_cache_500.json.
            HttpGet getList = new HttpGet(buildUri("list_cache_" + newHeader.timestamp + ".json"));
            Log.d(LOGTAG, "Requesting list " + getList.getUri());

            try (CloseableHttpResponse listResponse = client.execute(getList)) {
                if (listResponse.getCode() != HTTP_OK) {
                    String msg = "Server returned status code " + listResponse.getCode();
                    Log.e(LOGTAG, msg);
                    return OperationResult.CreateFailed(msg);
                }

                ScpList newList = gson.fromJson(EntityUtils.toString(listResponse.getEntity()), ScpList.class);
                // The result is set inside the block so the response closes before the method
                // returns it.
                result = OperationResult.CreateSuccessful(newList);
            }

            return result;
        } catch (Exception e) {
            // Any URI, I/O or JSON error lands here and is returned as a failed result, so the
            // task never throws to its caller.
            Log.e(LOGTAG, "Failed to fetch new SCP list", e);
            return OperationResult.CreateFailed(e);
        }
    }

    @Override
    protected void onPostExecute(OperationResult<ScpList> result) {
        // Runs on the main thread, so the listener may touch the UI.
        if (onComplete != null) {
            onComplete.run(result);
        }
    }

    @Override
    protected void onCancelled() {
        // When cancelled, onPostExecute is skipped, so the listener is never called.
        Log.d(LOGTAG, "Task cancelled. " + this);
    }

    @Override
    protected void onCancelled(OperationResult<ScpList> result) {
        Log.d(LOGTAG, "Task cancelled. " + this);
    }

    private static URI buildUri(String resource) throws URISyntaxException {
        // The resource name is appended to a fixed base and an appVer query parameter is added,
        // giving, for example, list_cache_header.json?appVer=59.
        URIBuilder uriBuilder = new URIBuilder("https://scpreader.example/" + resource);
        uriBuilder.addParameter("appVer", String.valueOf(59));
        return uriBuilder.build();
    }
}
