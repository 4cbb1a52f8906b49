/*
 * Runs one tag at a time: startJob moves currentTagIndex on and hands the tag's VAST URL to the
 * parser. The parser's callbacks either call startJob again or pass the first media URL to
 * prepare. prepare builds a hidden VideoView whose listeners drive everything else: ready-to-play
 * to the listener, an error back into startJob, completion into finishPlayback. playClipInView,
 * skipClipInView and resizeClipInView act only for the container given at construction and only
 * while videoView is set. startJob must be called first, since nothing else loads a clip.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.ghostover.vast.BDArenaGhostOverVASTParser;
import com.calrolin.bdarenaconnector.ghostover.vast.data.BDArenaGhostOverVAST;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * One ad clip for one container: tries the tags in order (VAST parsed, its first media file
 * prepared in a VideoView inside the container), plays it when asked, reports through the
 * connector's listener and leaves the connector's list once the clip ends or no tag works.
 */
public class BDArenaAdvClipManager {

    private Context context;
    private BDArenaAdvConnector connector;
    private ArrayList<TreeMap<String, String>> tagsList;
    private RelativeLayout clipContainer;
    private BDArenaAdClipConfigData configData;
    /**
     * Starts at -1 so that the first startJob lands on index 0.
     */
    private int currentTagIndex = -1;
    /**
     * Non-null from prepare until the clip fails or finishes; the play, skip and resize methods do
     * nothing while it is null.
     */
    private VideoView videoView;
    /**
     * Runs the skip timer on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public BDArenaAdvClipManager(Context context, BDArenaAdvConnector connector, ArrayList<TreeMap<String, String>> tagsList,
                                 RelativeLayout clipContainer, BDArenaAdClipConfigData configData) {
        this.context = context;
        this.connector = connector;
        this.tagsList = tagsList;
        this.clipContainer = clipContainer;
        this.configData = configData;
    }

    /**
     * Each call tries the next tag, so a failed tag costs one recursive call. With two tags, calls
     * one and two try indexes 0 and 1, and a third call reports 801. An empty list reports 801 on
     * the first call. In both cases the manager then leaves the connector's list.
     */
    protected void startJob() {
        currentTagIndex++;
        if (currentTagIndex >= tagsList.size()) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            connector.listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainer, error);
            connector.removeManagerFromArray(this);
            return;
        }
        // Each tag map must carry its VAST address under "vast_url".
        String tag = tagsList.get(currentTagIndex).get("vast_url");
        new BDArenaGhostOverVASTParser(context, tag, new BDArenaGhostOverVASTParser.BDArenaGhostOverVASTParserListener() {
            @Override
            public void parserSuccess(BDArenaGhostOverVAST vast) {
                // A VAST without media files counts as a failed tag.
                if (vast.getMediaFiles().isEmpty()) {
                    startJob();
                }
                else {
                    // Only the first media file is tried; the others are ignored.
                    prepare(vast.getMediaFiles().get(0).getUrl());
                }
            }

            @Override
            public void parserError() {
                startJob();
            }
        }).performTraverse();
    }

    private void prepare(String url) {
        videoView = new VideoView(context);
        // Kept hidden while it loads, so nothing shows before playClipInView.
        videoView.setVisibility(View.INVISIBLE);
        clipContainer.addView(videoView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                connector.listener.arenaAdvConnectorClipReadyToPlay(clipContainer);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The failed view comes out of the container before the next tag adds its own.
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener and finishPlayback.
                clipContainer.removeView(videoView);
                videoView = null;
                startJob();
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finishPlayback();
            }
        });
        // Starts loading; onPrepared or onError answers later.
        videoView.setVideoURI(Uri.parse(url));
    }

    /**
     * Returns false for any other container, or when no clip is loaded.
     */
    protected boolean playClipInView(final RelativeLayout container) {
        if (container != clipContainer || videoView == null) {
            return false;
        }
        videoView.setVisibility(View.VISIBLE);
        videoView.start();
        // The display is counted against the frequency cap slot when playback starts, not when it
        // ends.
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, configData.getFrequencyCapSlotIdentifier());
        // The skip notice fires after the slot's skip-after seconds, for example 5 becomes 5000
        // ms. It is dropped if the clip has already finished or been skipped, since videoView is
        // then null.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    connector.listener.arenaAdvConnectorClipReadyToSkip(container);
                }
            }
        }, BDArenaFrequencyCapManager.getSkipAfterSecsValueForItem(context, configData.getFrequencyCapSlotIdentifier()) * 1000L);
        return true;
    }

    protected boolean skipClipInView(RelativeLayout container) {
        if (container != clipContainer || videoView == null) {
            return false;
        }
        // A skip takes the same path as natural completion, so the listener hears the position
        // reached.
        finishPlayback();
        return true;
    }

    protected void resizeClipInView(RelativeLayout container, int toWidth, int toHeight) {
        if (container == clipContainer && videoView != null) {
            videoView.setLayoutParams(new RelativeLayout.LayoutParams(toWidth, toHeight));
        }
    }

    /**
     * Reads the position before stopPlayback, then removes the view and reports. The manager
     * leaves the connector's list last, after the listener has been told.
     */
    private void finishPlayback() {
        int playbackTime = videoView.getCurrentPosition();
        videoView.stopPlayback();
        clipContainer.removeView(videoView);
        videoView = null;
        connector.listener.arenaAdvConnectorClipDidFinishPlayback(clipContainer, playbackTime);
        connector.removeManagerFromArray(this);
    }
}
