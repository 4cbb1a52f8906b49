/*
 * Builds inside a FrameLayout either a Google AdView or a PublisherAdView from layout attributes,
 * with a 60 by 60 close button laid over its top-right corner. The button is added after the ad,
 * so it draws above it. It stays hidden until the shared AdListener reports a loaded ad, and a
 * click only forwards to the listener given to setOnCloseListener. The caller must use the loadAd
 * overload that matches the adsType attribute, because the other field stays null and that call
 * does nothing. The one-argument constructor creates no children, so loadAd and destroy do nothing
 * on such an instance.
 */
package it.dortelor.ricettepercucinare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import zenrivan.ricetteitaliane.R;

/**
 * Component that allow to attach a close button in an ADs.
 *
 */
public class GoogleAdsWithCloseButton extends FrameLayout{

    /**
     * Values of the adsType attribute. Any other value builds no ad view at all, only the hidden
     * close button.
     */
    private static final int TYPE_AD_VIEW=0;
    private static final int TYPE_PUBLISHER_AD_VIEW=1;
    /**
     * May be null. A click is then ignored.
     */
    private onCloseListener onCloseListener;

    /**
     * Button for close the view.
     */
    private Button closeBtn;
    /**
     * After the XML constructor, at most one of googleAd and publisherAd is non-null, depending on
     * adsType.
     */
    private AdView googleAd;
    private PublisherAdView publisherAd;

    public GoogleAdsWithCloseButton(Context context) {
        super(context);
    }
    public GoogleAdsWithCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The standard ad attributes (adSize, adUnitId) are read from the ads library's AdsAttrs
        // styleable, and adsType from this view's own styleable.
        TypedArray adsTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AdsAttrs, 0, 0);
        TypedArray ricetteTypedArray=context.obtainStyledAttributes(attrs,
                R.styleable.GoogleAdsWithCloseButton,0,0);

        String bannerSize=adsTypedArray.getString(R.styleable.AdsAttrs_adSize);
        // A missing adSize falls back to "BANNER". getAdSize would also map null to BANNER.
        if(bannerSize==null){
            bannerSize="BANNER";
        }
        // The unit id is passed on unchecked and is null when the attribute is absent.
        String bannerUnitId=adsTypedArray.getString(R.styleable.AdsAttrs_adUnitId);
        int adsType=ricetteTypedArray.getInt(R.styleable.GoogleAdsWithCloseButton_adsType,
                TYPE_AD_VIEW);
        adsTypedArray.recycle();
        ricetteTypedArray.recycle();
        //create the btn close
        closeBtn=new Button(context);
        // The sizes and margins are raw pixels, not dp, so the button's physical size changes with
        // screen density. Gravity.RIGHT with no vertical gravity puts it at the top.
        LayoutParams btnLp=new LayoutParams(60,60, Gravity.RIGHT);
        btnLp.rightMargin=5;
        btnLp.topMargin=5;
        //set parameters
        closeBtn.setLayoutParams(btnLp);
        closeBtn.setBackgroundResource(R.drawable.close_banner);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setOnCloseListener can be called after
                // construction.
                if(onCloseListener!=null){
                    onCloseListener.onClose();
                }
            }
        });
        // Starts as GONE so no close control shows over an empty slot before any ad arrives.
        closeBtn.setVisibility(GONE);
        AdListener adListener=new AdListener(){

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Both ad types share this one listener, so either one reveals the button on its
                // first successful load.
                if(closeBtn!=null){
                    closeBtn.setVisibility(VISIBLE);
                }
            }
        };
        //creating the view
        switch (adsType){
            case TYPE_AD_VIEW:
                //ad view case
                googleAd=new AdView(context);
                LayoutParams adViewParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                googleAd.setLayoutParams(adViewParams);
                // The size name from the attributes becomes an AdSize here, for example
                // "LEADERBOARD" gives AdSize.LEADERBOARD.
                googleAd.setAdSize(getAdSize(bannerSize));
                googleAd.setAdUnitId(bannerUnitId);
                googleAd.setAdListener(adListener);
                this.addView(googleAd);
                break;
            case TYPE_PUBLISHER_AD_VIEW:
                //publisher ad view case
                publisherAd=new PublisherAdView(context);
                LayoutParams publisherAdViewParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                publisherAd.setLayoutParams(publisherAdViewParams);
                // setAdSizes takes a list of sizes, and here only the single configured size is
                // passed.
                publisherAd.setAdSizes(getAdSize(bannerSize));
                publisherAd.setAdUnitId(bannerUnitId);
                publisherAd.setAdListener(adListener);
                this.addView(publisherAd);
                break;
        }
        //then afterwards you can add the close btn
        this.addView(closeBtn);
    }

    /**
     *
     * @param sizeOption the size name, as given in the layout attributes
     * @return the banner size specified as string from the {@link AdSize}
     */
    private AdSize getAdSize(String sizeOption){

        // Matching uses equals and is case-sensitive, so "smart_banner", any unknown name and null
        // all fall through to AdSize.BANNER.
        if(sizeOption!=null){
            if(sizeOption.equals("BANNER")){
                return AdSize.BANNER;
            }else if(sizeOption.equals("LARGE_BANNER")){
                return AdSize.LARGE_BANNER;
            }else if(sizeOption.equals("MEDIUM_RECTANGLE")){
                return AdSize.MEDIUM_RECTANGLE;
            }else if(sizeOption.equals("FULL_BANNER")){
                return AdSize.FULL_BANNER;
            }else if(sizeOption.equals("LEADERBOARD")){
                return AdSize.LEADERBOARD;
            }else if(sizeOption.equals("SMART_BANNER")){
                return AdSize.SMART_BANNER;
            }
        }
        return AdSize.BANNER;
    }

    /**
     * Only works on the AdView variant. With the publisher variant googleAd is null and the
     * request is dropped.
     */
    public void loadAd(AdRequest adRequest){
        if(googleAd!=null)
            googleAd.loadAd(adRequest);
    }
    /**
     * The counterpart for the publisher variant. It does nothing when the view was built as a
     * plain AdView.
     */
    public void loadAd(PublisherAdRequest adRequest){
        if(publisherAd!=null)
            publisherAd.loadAd(adRequest);
    }

    //destroy the ad view
    public void destroy(){
        // Acts only when the AdView variant was built.
        if(googleAd!=null)
            googleAd.destroy();
    }
    //set a listener for close button
    public void setOnCloseListener(onCloseListener onCloseListener){
        // Replaces any earlier listener, and passing null turns clicks into no-ops.
        this.onCloseListener=onCloseListener;
    }
    //interface for close the layout containing the ads
    public interface onCloseListener{
        /**
         * Called on the UI thread from the close button's click handler.
         */
        public void onClose();
    }


}
