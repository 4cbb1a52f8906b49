/*
 * Starts background downloads of media files into one directory, with at most one running download
 * per media file name. retrieveMediaForData builds a session key from the app package name and the
 * media's unique file name, and returns if that key is already in the static set; otherwise it
 * records the key and starts a thread running FileDownloader. The downloader streams the content
 * URL into a ".temp" file, renames it onto the final name, and removes the session key whether it
 * finished or failed, so a later call can start the download again.
 */
package com.calrolin.bdarenaconnector.ghostover.manager;

import android.content.Context;

import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverMediaData;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class BDArenaGhostOverFileDownloadManager {
    private static final String TAG = "ArenaGOFileDownloadManager";

    /**
     * Static, so every instance of this manager in the process shares one set of in-flight keys;
     * an entry lives from the add in retrieveMediaForData until FileDownloader.run ends.
     */
    private static Vector<String> runningSessionsIdentifiers = new Vector<>();

    private Context context;
    private String destinationDirectory;

    public BDArenaGhostOverFileDownloadManager(Context context, String destinationDirectory) {
        this.context = context;
        this.destinationDirectory = destinationDirectory;
    }

    public synchronized void retrieveMediaForData(BDArenaGhostOverMediaData mediaData) {
        String packageName = BDUtils.getAppPackageName(this.context);
        // The media must already have its unique file name set; a name "abc.ghostover" gives a key
        // of the package name followed by "|abc.ghostover|download_session".
        final String sessionIdentifier = packageName + "|" + mediaData.getUniqueMediaFilename() +
                "|download_session";

        if (BDArenaGhostOverFileDownloadManager.runningSessionsIdentifiers.contains(sessionIdentifier)) {
            // Download already running for this media file
            BDArenaGhostOver.log(TAG, "Download already started for " + sessionIdentifier);
            return;
        }

        BDArenaGhostOver.log(TAG, "Start download for " + sessionIdentifier);

        // Track the running download session
        BDArenaGhostOverFileDownloadManager.runningSessionsIdentifiers.add(sessionIdentifier);

        Thread downloadThread = new Thread(new FileDownloader(sessionIdentifier, mediaData));
        downloadThread.start();
    }

    private class FileDownloader implements Runnable {
        private BDArenaGhostOverMediaData mediaData;
        private String sessionIdentifier;

        public FileDownloader(String sessionIdentifier, BDArenaGhostOverMediaData mediaData) {
            this.sessionIdentifier = sessionIdentifier;
            this.mediaData = mediaData;
        }

        @Override
        public void run() {

            try {
                // Writing to a separate temp name keeps a partial download from ever sitting at
                // the final name that the media manager checks for.
                final String tempFileDestinationName = this.mediaData.getUniqueMediaFilename() + ".temp";
                File tempDestFile = new File(destinationDirectory, tempFileDestinationName);

                URL ghostoverUrl = new URL(this.mediaData.getContentUrl());

                BufferedOutputStream f =
                        new BufferedOutputStream(new FileOutputStream(tempDestFile));

                HttpURLConnection c = (HttpURLConnection) ghostoverUrl.openConnection();
                // Timeouts are in milliseconds, so this allows 15 seconds to establish the
                // connection.
                c.setConnectTimeout(15000);
                // A stalled body ends the download as an error too
                c.setReadTimeout(15000);
                c.connect();

                InputStream in = new BufferedInputStream(c.getInputStream());
                byte[] buffer = new byte[4096];

                while (true) {
                    // read returns -1 at end of stream, which the <= 0 test treats as finished.
                    int bytesReaded = in.read(buffer, 0, buffer.length);
                    if (bytesReaded <= 0)
                        break;

                    f.write(buffer, 0, bytesReaded);
                }

                f.close();
                in.close();

                File finalDestFile = new File(destinationDirectory, this.mediaData.getUniqueMediaFilename());

                // Deleting any older copy first clears the final name for renameTo; a failed
                // rename is only logged and leaves the temp file where it is.
                if (finalDestFile.exists())
                    finalDestFile.delete();

                boolean downloadSucceed = tempDestFile.renameTo(finalDestFile);

                if (!downloadSucceed) {
                    BDArenaGhostOver.log(TAG, "Download file error: Cannot move file");
                } else {
                    BDArenaGhostOver.log(TAG, "Download file succeed");
                }

                BDArenaGhostOverFileDownloadManager.runningSessionsIdentifiers.remove(this.sessionIdentifier);
            } catch (Exception e) {
                BDArenaGhostOver.log(TAG, "Download file error: " + e.getMessage());

                // Clearing the key here too means any exception, a timeout included, leaves the
                // file free to be requested again on the next check.
                BDArenaGhostOverFileDownloadManager.runningSessionsIdentifiers.remove(this.sessionIdentifier);
            }

        }
    }
}
