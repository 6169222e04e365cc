package ca.pelriria.scpreader;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import ca.pelriria.scpreader.scp.SCP;
import ca.pelriria.scpreader.scp.SCPListController;
import ca.pelriria.scpreader.userData.DownloadedListController;
import ca.pelriria.scpreader.utils.PrefsController;
import ca.pelriria.scpreader.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BulkDLService extends IntentService {

    private static final String LOGTAG = "BulkDLService";
    /**
     * Written by onStartCommand on the main thread and read by the worker loops, so it is
     * volatile. Nothing in this class resets it to false after the constructor.
     */
    private volatile boolean stopPressed;
    /**
     * Time of the last notification text update. Starting at 0 means the first
     * updateNotificationText call always posts.
     */
    private long lastNotifTextUpdateMillis;

    public BulkDLService() {
        super("BulkDLService");
        stopPressed = false;
        lastNotifTextUpdateMillis = 0;
    }

    /**
     * Runs on the IntentService worker thread. Pages already recorded in DownloadedListController
     * count as done and are not fetched again.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Stop sends this download back marked with FLAG_CANCEL_CURRENT, which onStartCommand checks
        Intent stopIntent = new Intent(intent).setFlags(PendingIntent.FLAG_CANCEL_CURRENT);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the Stop
        // button carries this run's extras.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The "relativeUrls" extra must be present, because Arrays.asList on a null array throws.
        // The set is used only to skip links that are themselves top-level pages.
        String[] urlsString = intent.getStringArrayExtra("relativeUrls");
        Set<String> urls = new HashSet<>(Arrays.asList(urlsString));

        PrefsController.loadPrefs(this);
        // The depth preference is stored as a string, so a non-numeric value throws
        // NumberFormatException here.
        int downloadLevels = Integer.parseInt(PrefsController.downloadLevels);
        boolean saveToSDCard = PrefsController.saveToSDCard;

        Log.d(LOGTAG, String.format("### Starting Bulk DL on %d pages with depth %d", urlsString.length, downloadLevels));

        NotificationManager notificationManager = (NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);

        // A notification channel is needed from API 26. Creating it again with the same id on
        // later runs does nothing new.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("DL_CHANNEL_ID", "Download Notifications", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "DL_CHANNEL_ID");
        notificationBuilder.setSmallIcon(R.drawable.icon_download_notif);
        notificationBuilder.addAction(R.drawable.icon_stop_bulk_dl, "Stop", stopPendingIntent);
        notificationBuilder.setOngoing(true);

        File rootDLDir;
        if (saveToSDCard) {
            /* Check if SD card is available, load external files dir if yes */
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Toast.makeText(this, "SD Card not found!", Toast.LENGTH_LONG).show();
                notificationBuilder.setContentTitle("Failed to download articles");
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setOngoing(false);
                notificationBuilder.mActions.clear();
                notificationManager.notify("persistent_notif", 1, notificationBuilder.build());
                return;
            }
            rootDLDir = this.getExternalFilesDir(null);
        } else {
            rootDLDir = this.getFilesDir();
        }

        // bytesTotal adds up tryDownloadPage results, which already include images and linked
        // pages.
        int downloadCount = 0;
        int bytesTotal = 0;
        for (int i = 0; i < urlsString.length; i++) {
            if (stopPressed) {
                break;
            }
            String urlPath = urlsString[i];
            Log.d(LOGTAG, String.format("---- Downloading #%d %s ----", i, urlPath));
            // i counts the pages already handled, so the first of three pages shows (0/3).
            notificationBuilder.setProgress(urlsString.length, i, false);
            String displayString = String.format("Downloading %s (%d/%d)", urlPath, i, urlsString.length);
            updateNotificationText(notificationBuilder, notificationManager, displayString, bytesTotal);

            // Each page gets its own directory, e.g. scp-173 goes to <root>/webcache/scp-173.
            File baseDLDir = new File(rootDLDir, "webcache/" + urlPath);
            // Each top-level page gets at most two attempts, and a negative result means failure
            // or stop. A result of 0 (already downloaded) still counts toward downloadCount.
            int retries = 2;
            while (retries > 0) {
                int res = tryDownloadPage(notificationBuilder, notificationManager, displayString, bytesTotal, urls, rootDLDir, baseDLDir, urlPath, 0, downloadLevels);
                if (res >= 0) {
                    downloadCount ++;
                    bytesTotal += res;
                    break;
                }
                if (stopPressed) {
                    break;
                }
                retries--;
            }
        }
        Log.d(LOGTAG,"Finished Bulk DL");

        if (stopPressed) {
            // This title is replaced by the summary after the pause below.
            notificationBuilder.setContentTitle("Stopping...");
            notificationBuilder.setOngoing(false);
            notificationManager.notify("persistent_notif", 1, notificationBuilder.build());
        }

        // With more than one page, the summary waits 2 seconds. An interrupt ends the wait early
        // and restores the thread's interrupt flag.
        if (urlsString.length > 1) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }

        // e.g. 3 of 5 pages totalling 1572864 bytes reads "Downloaded 3/5 articles (1.50MB)".
        notificationBuilder.setContentTitle(String.format("Downloaded %d/%d articles (%.2fMB)",
                downloadCount, urlsString.length, (double) bytesTotal / 1024 / 1024 ));
        notificationBuilder.setProgress(0,0,false);
        notificationBuilder.setOngoing(false);

        // Posting with the same tag and id 1 replaces the ongoing notification instead of adding
        // another one.
        notificationBuilder.mActions.clear();   //Remove the Stop Button

        notificationManager.notify("persistent_notif", 1, notificationBuilder.build());
    }

    /**
     * Runs on the main thread before an intent is queued, so a Stop intent (flags exactly
     * FLAG_CANCEL_CURRENT) never reaches onHandleIntent. It only sets stopPressed and calls
     * stopSelf; all other intents go to the normal IntentService queue.
     */
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent.getFlags() == PendingIntent.FLAG_CANCEL_CURRENT) {
            Log.d(LOGTAG, "Stop pressed");
            Toast.makeText(this, "Stopping download ...", Toast.LENGTH_LONG).show();
            stopPressed = true;
            stopSelf();
            return START_NOT_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * Returns -1 on failure, on stop, or for a path outside webcache, and 0 when the page is
     * already in DownloadedListController. Otherwise it returns the bytes written for this page,
     * its images and every linked page saved beneath it. On any exception this page's directory is deleted, while
     * linked pages already saved keep their own directories.
     */
    private int tryDownloadPage(NotificationCompat.Builder notificationBuilder, NotificationManager notificationManager, String displayString, int bytesTotalSoFar,
                                Set<String> urls, File rootDLDir, File baseDLDir, String urlPath, int currentLevel, int totalLevels) {
        int bytes = 0;
        if (stopPressed) return -1;

        String logPrefix = "";
        // Log lines are indented one tab per recursion level, e.g. two tabs at level 2.
        for (int j = 0; j < currentLevel; j++) {
            logPrefix += "\t";
        }
        try {
            // The canonical check rejects paths such as ../x that resolve outside webcache. It
            // also rejects an empty path, which resolves to webcache itself.
            if (!isWithinDir(new File(rootDLDir, "webcache"), baseDLDir)) {
                Log.w(LOGTAG, logPrefix + "Skipping path outside webcache: " + urlPath);
                return -1;
            }
        } catch (IOException e) {
            Log.e(LOGTAG, "Unable to resolve download directory", e);
            return -1;
        }
        try {
            // Counts as success with no new bytes.
            if (DownloadedListController.IsInDownloaded(urlPath)) {
                Log.d(LOGTAG, logPrefix + "Already Downloaded");
                return 0;
            }

            // Clears files left from an earlier partial attempt before writing again.
            FileUtils.deleteDirectory(baseDLDir);
            baseDLDir.mkdir(); // the root of the directory.

            String url = "http://www.scp-wiki.net/" + urlPath;
            Log.d(LOGTAG, logPrefix + "Fetching " + url);
            Document doc = Jsoup
                    .connect(url)
                    .timeout(10000)
                    .get();

            Tools.removeElements(doc, "#u-credit-view", "#license-area", ".licensebox");

            Element content = doc.getElementById("page-content");
            // A page without #page-content has no images or links to follow, but its HTML is still
            // saved.
            Elements imgs = (content == null)
                    ? new Elements()
                    : content.getElementsByClass("image");
            Elements links = (content == null)
                    ? new Elements()
                    : content.getElementsByTag("a");

            //// Processes images
            for (Element img: imgs) {
                // A stop here ends only the image loop. The HTML is still written and the page
                // recorded, and the remaining images keep their online source.
                if (stopPressed) {
                    Log.i(LOGTAG, "Detected cancel button pushed");
                    break;
                }

                String srcUrl = img.attr("abs:src");
                String srcUrlPath = Tools.getLastURLPath(srcUrl);  // e.g. 6-lower.png

                Log.d(LOGTAG, logPrefix + "Fetching image " + srcUrl);
                try {
                    File dlImg = new File(baseDLDir, srcUrlPath);
                    // Image names that resolve outside the page directory are rejected. The
                    // IOException is caught below like any failed download.
                    if (!isWithinDir(baseDLDir, dlImg)) {
                        throw new IOException("Image path outside page directory: " + srcUrlPath);
                    }
                    FileUtils.copyURLToFile(new URL(srcUrl), dlImg, 10000, 10000);
                    if (dlImg.exists()) {
                        bytes += dlImg.length();
                    }
                } catch (IOException e) {
                    // The image url could be malformed. The image keeps its online source.
                    continue;
                }

                // set the img src to the downloaded file.
                String newSrc = "file://" + baseDLDir.getAbsolutePath();
                newSrc += newSrc.endsWith("/") ? srcUrlPath : ("/" + srcUrlPath);
                img.attr("src", newSrc);
                Log.d(LOGTAG, logPrefix + "Rewriting to " + img.attr("src"));
                updateNotificationText(notificationBuilder, notificationManager, displayString, bytesTotalSoFar + bytes);
            }

            // Write the rewritten html file.
            String html = doc.outerHtml();
            File htmlFile = new File(baseDLDir, "index.html");
            FileUtils.writeStringToFile(htmlFile, html, "utf-8");
            if (htmlFile.exists()) {
                bytes += htmlFile.length();
            }

            Log.d(LOGTAG, logPrefix + "Saved to file " + htmlFile.getAbsolutePath());

            // Name for the downloads list: the SCP list's full name when the path is known there,
            // otherwise the page title minus the site suffix. e.g. "SCP-173 - SCP Foundation"
            // gives "SCP-173 " with a trailing space.
            SCP scp = SCPListController.getScpByUrl("/" + urlPath);
            String scpFullName = (scp != null) ? scp.fullName : doc.title().replace("- SCP Foundation", "");
            // Recorded before links are followed, so a linked page pointing back here finds it in
            // DownloadedListController and returns 0 instead of recursing again.
            DownloadedListController.addToDownloaded(urlPath, scpFullName);
            DownloadedListController.commit(this);

            // Parse urls
            if (currentLevel < totalLevels) {
                for (Element e: links) {
                    if (stopPressed) {
                        Log.i(LOGTAG, "Detected cancel button pushed");
                        break;
                    }
                    String loopUrlPath = e.attr("href");
                    // Absolute links are reduced by Tools.getRelativeURLPath and given a leading
                    // slash. After that only paths starting with "/" continue, so "#anchor" hrefs
                    // are skipped and "/scp-096" becomes "scp-096".
                    if (loopUrlPath.toLowerCase().startsWith("http")) {
                        loopUrlPath = "/" + Tools.getRelativeURLPath(loopUrlPath);
                    }

                    if (loopUrlPath.startsWith("/")) {
                        loopUrlPath = loopUrlPath.substring(1);
                    } else {
                        continue;
                    }
                    // Pages in the top-level set are left to the outer loop. A failed linked page
                    // adds no bytes and does not fail this page.
                    if (!urls.contains(loopUrlPath)) {

                        Log.d(LOGTAG, logPrefix + "Identified URL " + loopUrlPath);
                        File dlDir = new File(rootDLDir, "webcache/" + loopUrlPath);
                        int res = tryDownloadPage(notificationBuilder, notificationManager, displayString, bytesTotalSoFar + bytes, urls, rootDLDir, dlDir, loopUrlPath, currentLevel+1, totalLevels);
                        if (res >= 0) {
                            bytes += res;
                        }
                        updateNotificationText(notificationBuilder, notificationManager, displayString, bytesTotalSoFar + bytes);
                    }
                }
            }
        } catch (Exception e) {
            // HTTP status errors such as 404 are logged with their status code and no stack trace.
            if (e instanceof HttpStatusException) {
                Log.d(LOGTAG, "HTTP Exception occurred. Deleting folder. " + ((HttpStatusException) e).getStatusCode());
            } else {
                Log.e(LOGTAG, "Exception occurred. Deleting folder ...", e);
            }
            try {
                FileUtils.deleteDirectory(baseDLDir);
            } catch (IOException ex) {
                Log.e(LOGTAG, "Failed to delete downloaded directory after exception", ex);
            }
            return -1;
        }
        return bytes;
    }

    /**
     * True only when file's canonical path lies below dir's, after .. and symlinks are resolved.
     * The added separator keeps /x/webcache2 from matching /x/webcache, and dir itself does not
     * count as inside dir.
     */
    private static boolean isWithinDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Posts at most once per 1000 ms, and calls inside that window are dropped rather than queued.
     * A suffix is added once bytes are counted, e.g. 1572864 bytes shows " | 1.50MB".
     */
    private void updateNotificationText(NotificationCompat.Builder notificationBuilder, NotificationManager notificationManager, String displayStringFirst, int bytesDownloaded) {
        long current = System.currentTimeMillis();
        if (current - lastNotifTextUpdateMillis < 1000) {
            return;
        }
        String displayStringSuffix = "";
        if (bytesDownloaded > 0) {
            displayStringSuffix += String.format(" | %.2fMB", (double) bytesDownloaded / 1024 / 1024 );
        }
        notificationBuilder.setContentTitle(displayStringFirst + displayStringSuffix);
        notificationManager.notify("persistent_notif", 1, notificationBuilder.build());
        lastNotifTextUpdateMillis = current;
    }
}
