/*
 * Holds the frame size, expected checksum and download address of one ghostover media file read
 * from a JSON object, plus a local file name that a caller assigns later. validateMediaData is the
 * check to run on the same JSON before building an instance: it needs frame_width and frame_height
 * as ints, md5sum and content_url as strings, and a content_url that begins with "http" in any
 * letter case, which an "https" address also satisfies.
 */
package com.calrolin.bdarenaconnector.ghostover.data;

import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaGhostOverMediaData {
    private int frameWidth;
    private int frameHeight;

    private String md5Sum;
    private String contentUrl;

    /**
     * Not read from the JSON; it stays null until setUniqueMediaFilename is called, and the
     * download and availability code use it as the file name on disk.
     */
    private String uniqueMediaFilename;

    public BDArenaGhostOverMediaData(JSONObject mediaDataJson) {
        try {
            frameWidth = mediaDataJson.getInt("frame_width");
            frameHeight = mediaDataJson.getInt("frame_height");

            md5Sum = mediaDataJson.getString("md5sum");
            contentUrl = mediaDataJson.getString("content_url");
        } catch (JSONException e) {

        }
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public String getMd5Sum() {
        return md5Sum;
    }

    public void setMd5Sum(String md5Sum) {
        this.md5Sum = md5Sum;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getUniqueMediaFilename() {
        return uniqueMediaFilename;
    }

    public void setUniqueMediaFilename(String uniqueMediaFilename) {
        this.uniqueMediaFilename = uniqueMediaFilename;
    }

    public static boolean validateMediaData(JSONObject mediaData) {
        // Starts false so that a content_url which is present but not an http address returns
        // false without any exception.
        boolean valid = false;

        try {
            mediaData.getInt("frame_width");
            mediaData.getInt("frame_height");

            mediaData.getString("md5sum");
            String contentUrl = mediaData.getString("content_url");

            if (contentUrl.toLowerCase().startsWith("https") ||
                    contentUrl.toLowerCase().startsWith("http")) {
                valid = true;
            }
        } catch (JSONException e) {
            return false;
        }

        return valid;
    }
}
