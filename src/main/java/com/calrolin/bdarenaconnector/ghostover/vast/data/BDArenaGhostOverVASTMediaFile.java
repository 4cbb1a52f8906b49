/*
 * Plain holder, filled through setters, for one VAST MediaFile. The clip manager uses only the URL
 * of a creative's first file.
 */
package com.calrolin.bdarenaconnector.ghostover.vast.data;

/**
 * A MediaFile of a VAST Linear creative. The aspect ratio is width / height x 100, rounded.
 */
public class BDArenaGhostOverVASTMediaFile {

    private int width;
    private int height;
    /**
     * Stored as given; the setter computes nothing. For example, 1920 x 1080 gives 1920 / 1080 x
     * 100 = 177.8, stored as 178.
     */
    private int aspectRatio;
    private String url;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
