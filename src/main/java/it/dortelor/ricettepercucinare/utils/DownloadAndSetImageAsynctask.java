/*
 * Loads a cropped bitmap for an ImageView in the background and shows it as the view's background.
 * doInBackground fetches the image through the utility's cache-or-URL helper at the requested
 * width and height. onPostExecute, on the UI thread, applies the image if one was obtained and
 * hides the optional progress bar.
 */
package it.dortelor.ricettepercucinare.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class DownloadAndSetImageAsynctask extends AsyncTask<Void, Void, Void> {

    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask runs these two in order, so
     * no extra synchronization is used.
     */
    private Bitmap image;
    private ImageView iv;
    /**
     * Stays null when the constructor without a progress bar is used, and onPostExecute checks for
     * that.
     */
    private ProgressBar pb = null;
    private String url;
    private int width;
    private int height;


    public DownloadAndSetImageAsynctask(ImageView iv, ProgressBar pb, String url, int width, int height) {
        this.iv = iv;
        this.pb = pb;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    /**
     * For callers with no loading indicator to hide.
     */
    public DownloadAndSetImageAsynctask(ImageView iv, String url, int width, int height) {
        this.iv = iv;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // With a null url, image stays null, so onPostExecute only hides the progress bar.
        if (url != null) {
            Log.d("image downloader", url);
            // The view's context is passed to the helper, which returns the bitmap already cropped
            // to width by height.
            image = RicettePerCucinareUtils.getCroppedImageFromCacheOrUrl(iv.getContext(), url, width, height);
        }
        return null;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (iv != null && image != null) {
            BitmapDrawable background = new BitmapDrawable(iv.getContext().getResources(), image);

            // setBackground exists only from Jelly Bean on. Older versions use
            // setBackgroundDrawable, and the NewApi suppression covers the newer call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                iv.setBackground(background);
            } else {
                iv.setBackgroundDrawable(background);
            }
        }
        // The progress bar is hidden whether or not an image was loaded.
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
    }
}
