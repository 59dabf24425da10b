package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the MoPub SDK's banner view, which no registry serves. It fetches nothing: loadAd
 * reports a loaded banner to its listener on the main thread.
 */
public class MoPubView extends FrameLayout {

    private String adUnitId;
    private BannerAdListener bannerAdListener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener bannerAdListener) {
        this.bannerAdListener = bannerAdListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bannerAdListener.onBannerLoaded(MoPubView.this);
            }
        });
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView moPubView);

        void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode);

        void onBannerClicked(MoPubView moPubView);

        void onBannerExpanded(MoPubView moPubView);

        void onBannerCollapsed(MoPubView moPubView);
    }
}
