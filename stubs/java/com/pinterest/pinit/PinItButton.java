/*
 * Stand-in for the Pinterest SDK's PinItButton (a service not rebuilt here): a tap tells the
 * listener and opens Pinterest's "create pin" page for the image, link and description.
 */
package com.pinterest.pinit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class PinItButton extends ImageButton {

    private static String partnerId;

    private String imageUrl;
    private String url;
    private String description;
    private PinItListener listener;

    public PinItButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStart();
                }
                Uri pin = Uri.parse("https://www.pinterest.com/pin/create/button/").buildUpon()
                        .appendQueryParameter("url", url)
                        .appendQueryParameter("media", imageUrl)
                        .appendQueryParameter("description", description)
                        .appendQueryParameter("partner", partnerId)
                        .build();
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, pin));
            }
        });
    }

    public static void setPartnerId(String id) {
        partnerId = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setListener(PinItListener listener) {
        this.listener = listener;
    }
}
