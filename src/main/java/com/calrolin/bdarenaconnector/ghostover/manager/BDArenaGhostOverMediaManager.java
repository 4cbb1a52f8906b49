/*
 * Fetches a ghostover description JSON ("gomap") from a URL on a background thread, checks its
 * structure, and makes sure the media files it names are on local storage before reporting back.
 * For each portrait or landscape entry it derives a local file name, writes that name into the
 * JSON under "unique_media_file_name", then polls once a second, asking
 * BDArenaGhostOverFileDownloadManager to fetch any file that is absent or fails its MD5 check,
 * until all are present or the gomap's waiting time runs out. The outcome reaches the listener on
 * the main thread as success with the amended JSON, not-available, or failure. purgeMediaDirectory
 * separately deletes files in that directory whose modification time is older than a TTL.
 */
package com.calrolin.bdarenaconnector.ghostover.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverMediaData;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaGhostOverMediaManager {
    private static final String TAG = "ArenaGOMediaManager";

    private Context context;

    /**
     * Built with the same media directory that isMediaAvailable and purgeMediaDirectory read, so
     * downloaded files land where they are checked.
     */
    private BDArenaGhostOverFileDownloadManager fileDownloadManager;

    private Handler mainHandler;

    public interface BDArenaGhostOverMediaManagerListener {
        void mediaSuccess(JSONObject gomapJson);
        void mediaFailure();
        void mediaNotAvailable();
    }

    public BDArenaGhostOverMediaManager(Context context) {
        this.context = context;

        fileDownloadManager = new BDArenaGhostOverFileDownloadManager(context,
                BDArenaGhostOver.getMediaDirectoryPath(context));

        // Bound to the main looper so listener callbacks run on the UI thread rather than on the
        // checker thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A file whose MD5 differs from the expected sum is deleted and reported missing, so the next
     * poll downloads it again; a matching file has its modification time set to now, which keeps
     * purgeMediaDirectory from treating it as stale.
     */
    private boolean isMediaAvailable(String uniqueMediaFilename, String md5Sum) {
        boolean available = false;

        File mediaFile = new File(BDArenaGhostOver.getMediaDirectoryPath(this.context),
                uniqueMediaFilename);

        if (mediaFile.exists()) {
            String md5FileSum = BDUtils.md5FromFile(mediaFile.getAbsolutePath());

            if (!md5FileSum.equals(md5Sum)) {
                mediaFile.delete();
            } else {
                mediaFile.setLastModified(System.currentTimeMillis());
                available = true;
            }
        }

        return available;
    }

    /**
     * Requires the listed ghostover fields with their types, and each entry of
     * supported_orientations must be "portrait" or "landscape" in any case, with a media_files
     * entry under that key that passes validateMediaData. An empty supported_orientations array
     * passes without any media entry being checked.
     */
    private boolean validateGomap(JSONObject goJson) {
        boolean valid = false;

        try {
            JSONObject goObject = goJson.getJSONObject("ghostover");

            goObject.getString("version");
            goObject.getBoolean("show_mute_button");
            goObject.getBoolean("is_initially_muted");

            goObject.getBoolean("pause_on_unsupported_rotation");
            goObject.getInt("pause_on_unsupported_rotation_timeout_in_secs");

            JSONArray supportedOrientations = goObject.getJSONArray("supported_orientations");
            JSONObject mediaFiles = goObject.getJSONObject("media_files");

            for (int i = 0; i < supportedOrientations.length(); i++) {
                String supportedOrient = supportedOrientations.getString(i);

                if (!supportedOrient.equalsIgnoreCase("portrait") &&
                        !supportedOrient.equalsIgnoreCase("landscape")) {
                    // valid is still false here, so either early return rejects the whole gomap.
                    return valid;
                }

                JSONObject mediaFile = mediaFiles.getJSONObject(supportedOrient);
                if (!BDArenaGhostOverMediaData.validateMediaData(mediaFile)) {
                    return valid;
                }

            }

            valid = true;
        } catch (JSONException e) {

        }

        return valid;
    }

    /**
     * Returns at once; the result arrives later through the listener.
     */
    public void checkMediaFilesAvailability(URL gomapMediaURL,
                                            BDArenaGhostOverMediaManagerListener listener) {
        Thread checkerThread = new Thread(new FileAvailabilityChecker(gomapMediaURL, listener));
        checkerThread.start();
    }

    public void purgeMediaDirectory() {
        File mediaDirectory = new File(BDArenaGhostOver.getMediaDirectoryPath(this.context));

        if (!mediaDirectory.exists() || !mediaDirectory.isDirectory())
            return;

        ArrayList<File> candidatesForRemoval = new ArrayList<>();

        long currentTime = System.currentTimeMillis();
        // A TTL of 3600 seconds gives 3,600,000 ms, so a file last modified more than an hour ago
        // becomes a candidate.
        long ttlInMillisec = BDArenaGhostOver.MEDIA_DIRECTORY_PURGE_FILE_TTL_IN_SECS * 1000;

        File[] mediaFiles = mediaDirectory.listFiles();

        if (mediaFiles == null)
            return;

        for (File mediaFile : mediaFiles) {
            long lastAccessTime = mediaFile.lastModified();

            // lastModified serves as the last-use time, which isMediaAvailable refreshes on each
            // successful check; subdirectories are never removed.
            if ((currentTime - lastAccessTime) > ttlInMillisec && !mediaFile.isDirectory()) {
                candidatesForRemoval.add(mediaFile);
            }
        }

        for (File fileToDelete : candidatesForRemoval) {
            fileToDelete.delete();
        }

    }

    private class FileAvailabilityChecker implements Runnable {
        private URL gomapMediaURL;
        private BDArenaGhostOverMediaManagerListener listener;

        public FileAvailabilityChecker(URL gomapMediaURL,
                                       BDArenaGhostOverMediaManagerListener listener) {
            this.gomapMediaURL = gomapMediaURL;
            this.listener = listener;
        }

        @Override
        public void run() {

            try {
                StringWriter stringWriter = new StringWriter();

                HttpURLConnection c = (HttpURLConnection) this.gomapMediaURL.openConnection();
                c.setConnectTimeout(15000);
                c.connect();

                BufferedReader inReader = new BufferedReader(new InputStreamReader(c.getInputStream()));
                char[] buffer = new char[4096];

                // Reads the whole response body into one string before parsing it; read returns -1
                // at end of stream.
                while (true) {
                    int bytesReaded = inReader.read(buffer, 0, buffer.length);
                    if (bytesReaded <= 0) {
                        break;
                    }

                    stringWriter.write(buffer, 0, bytesReaded);
                }

                String gomapString = stringWriter.toString();

                stringWriter.close();
                inReader.close();

                // validate gomap
                JSONObject gomapJson = new JSONObject(gomapString);

                if (!validateGomap(gomapJson)) {
                    invokeFailure();
                    return;
                }

                JSONObject mediaFiles = gomapJson.getJSONObject("ghostover").
                        getJSONObject("media_files");

                BDArenaGhostOverMediaData mediaDataPortrait = null;
                BDArenaGhostOverMediaData mediaDataLandscape = null;

                // normalize unique media name
                if (mediaFiles.has("portrait")) {
                    mediaDataPortrait = new BDArenaGhostOverMediaData(mediaFiles.
                            getJSONObject("portrait"));

                    // The local name is the MD5 of the content URL joined to the expected
                    // checksum, plus ".ghostover", so a change in either the URL or the checksum
                    // yields a new file name and the old file is left for the purge.
                    String uniqueMediaFilenameTmp = mediaDataPortrait.getContentUrl() + "_" + mediaDataPortrait.getMd5Sum();
                    String uniqueMediaFilename = BDUtils.md5(uniqueMediaFilenameTmp) + ".ghostover";

                    mediaDataPortrait.setUniqueMediaFilename(uniqueMediaFilename);

                    // Written back into the gomap itself, so the JSON handed to mediaSuccess
                    // carries the on-disk name of each media file.
                    mediaFiles.getJSONObject("portrait").put("unique_media_file_name", uniqueMediaFilename);
                }

                if (mediaFiles.has("landscape")) {
                    mediaDataLandscape = new BDArenaGhostOverMediaData(mediaFiles.
                            getJSONObject("landscape"));

                    String uniqueMediaFilenameTmp = mediaDataLandscape.getContentUrl() + "_" + mediaDataLandscape.getMd5Sum();
                    String uniqueMediaFilename = BDUtils.md5(uniqueMediaFilenameTmp) + ".ghostover";

                    mediaDataLandscape.setUniqueMediaFilename(uniqueMediaFilename);

                    mediaFiles.getJSONObject("landscape").put("unique_media_file_name", uniqueMediaFilename);
                }

                // Seconds to keep polling; when the key is absent it is 0.
                int waitBeforeFailure = gomapJson.getJSONObject("ghostover").
                        optInt("prefetching_waiting_time_before_failure", 0);

                long startCheckTime = System.currentTimeMillis();

                BDArenaGhostOver.log(TAG, "Media checking wait time: " + waitBeforeFailure);

                // The loop runs at least once and sleeps a second on each pass, so a wait of 0
                // gives one check and about one second of delay, and a wait of 5 gives up to about
                // five checks. Each pass starts from true and any missing file sets it false, so a
                // gomap with neither orientation ends on the first pass as available.
                boolean isMediaAvailable;

                // wait for media download
                do {
                    BDArenaGhostOver.log(TAG, "Media checking");

                    isMediaAvailable = true;

                    if (mediaDataPortrait != null) {
                        if (!isMediaAvailable(mediaDataPortrait.getUniqueMediaFilename(),
                                mediaDataPortrait.getMd5Sum())) {
                            // Called again on every pass while the file is missing; the download
                            // manager ignores the call while a download for the same name is still
                            // running.
                            fileDownloadManager.retrieveMediaForData(mediaDataPortrait);
                            isMediaAvailable = false;
                        }
                    }

                    if (mediaDataLandscape != null) {
                        if (!isMediaAvailable(mediaDataLandscape.getUniqueMediaFilename(),
                                mediaDataLandscape.getMd5Sum())) {
                            fileDownloadManager.retrieveMediaForData(mediaDataLandscape);
                            isMediaAvailable = false;
                        }
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        invokeFailure();
                    }

                } while ((System.currentTimeMillis() - startCheckTime) <
                        (waitBeforeFailure * 1000L) && !isMediaAvailable);

                // Files still missing when the time runs out give mediaNotAvailable; downloads
                // already started keep running and can serve a later check.
                if (!isMediaAvailable) {
                    invokeNotAvailable();
                    return;
                }

                invokeSuccess(gomapJson);

                return;
            } catch(IOException e){

            } catch (JSONException e) {

            }

            // Reached only after an IOException or JSONException while fetching, parsing or
            // reading the gomap, since the other outcomes return earlier.
            invokeFailure();
        }

        /**
         * All three invoke methods post to the main thread and test the listener for null there;
         * gomapJson is the same object that had unique_media_file_name added.
         */
        private void invokeSuccess(final JSONObject gomapJson) {
            BDArenaGhostOverMediaManager.this.mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (FileAvailabilityChecker.this.listener != null) {
                        FileAvailabilityChecker.this.listener.mediaSuccess(gomapJson);
                    }
                }
            });
        }

        private void invokeNotAvailable() {
            BDArenaGhostOverMediaManager.this.mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (FileAvailabilityChecker.this.listener != null) {
                        FileAvailabilityChecker.this.listener.mediaNotAvailable();
                    }
                }
            });
        }

        private void invokeFailure() {
            BDArenaGhostOverMediaManager.this.mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (FileAvailabilityChecker.this.listener != null) {
                        FileAvailabilityChecker.this.listener.mediaFailure();
                    }
                }
            });
        }
    }
}
