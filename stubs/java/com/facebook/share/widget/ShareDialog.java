/*
 * Stand-in for the Facebook SDK's ShareDialog (a service not rebuilt here): a plain dialog shows
 * the link's title, description and address; "Pubblica" answers onSuccess with a post id,
 * "Annulla" onCancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.UUID;

public class ShareDialog {

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The callbackManager is ignored: the real SDK delivers the result through it from
     * onActivityResult, while here the dialog's buttons call the callback directly.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    /**
     * A plain AlertDialog stands in for Facebook's share screen, and onError is never called.
     */
    public void show(ShareLinkContent content) {
        new AlertDialog.Builder(activity)
                .setTitle(content.getContentTitle())
                .setMessage(content.getContentDescription() + "\n" + content.getContentUrl())
                .setPositiveButton("Pubblica", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onSuccess(new Sharer.Result(UUID.randomUUID().toString()));
                        }
                    }
                })
                .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                })
                .show();
    }
}
