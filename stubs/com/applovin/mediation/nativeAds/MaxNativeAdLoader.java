// Stand-in for the AppLovin MAX ad SDK, whose ad service can't be reached here: see README.md.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

/**
 * Serves numbered test ads while the device has an active network and fails the load without
 * one. Answers come on the main thread after loadAd() returns, as a network reply would.
 */
public class MaxNativeAdLoader {

    private static int adCount = 0;

    private final String adUnitId;
    private final Context context;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(final String adUnitId, final Context context) {
        this.adUnitId = adUnitId;
        this.context = context;
    }

    public void setNativeAdListener(final MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Every load gets an answer posted to the main looper. Unlike the SDK, which requests an
        // ad from its servers, the stub makes a numbered ad locally whenever a network is
        // connected.
        new Handler(Looper.getMainLooper()).post(() -> {
            ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                listener.onNativeAdLoadFailed(adUnitId, new MaxError("no active network connection"));
                return;
            }
            listener.onNativeAdLoaded(null, new TestAd(++adCount));
        });
    }

    /**
     * Fills the binder's views from the ad (an id left unset finds no view); a click on any of them
     * reports the ad clicked.
     */
    public void render(final MaxNativeAdView nativeAdView, final MaxAd ad) {
        final TestAd testAd = (TestAd) ad;
        MaxNativeAdViewBinder binder = nativeAdView.binder;
        View.OnClickListener click = view -> {
            if (!testAd.destroyed) {
                listener.onNativeAdClicked(ad);
            }
        };
        String[] texts = {testAd.title, testAd.body, testAd.callToAction};
        int[] textIds = {binder.titleTextViewId, binder.bodyTextViewId, binder.callToActionButtonId};
        for (int i = 0; i < textIds.length; i++) {
            TextView textView = nativeAdView.findViewById(textIds[i]);
            if (textView != null) {
                textView.setText(texts[i]);
                textView.setOnClickListener(click);
            }
        }
        ImageView icon = nativeAdView.findViewById(binder.iconImageViewId);
        if (icon != null) {
            // A fixed color drawable, unlike the SDK, which shows the ad's own icon image.
            icon.setImageDrawable(new ColorDrawable(Color.rgb(30, 136, 229)));
            icon.setOnClickListener(click);
        }
        ViewGroup media = nativeAdView.findViewById(binder.mediaContentViewGroupId);
        if (media != null) {
            // The media area gets a plain colored view, where the SDK puts the ad's own media.
            View mediaView = new View(nativeAdView.getContext());
            mediaView.setBackgroundColor(Color.rgb(67, 160, 71));
            mediaView.setOnClickListener(click);
            media.removeAllViews();
            media.addView(mediaView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /** A destroyed ad reports no more clicks. */
    public void destroy(final MaxAd ad) {
        ((TestAd) ad).destroyed = true;
    }

    private static class TestAd implements MaxAd {

        final String title;
        final String body;
        final String callToAction;
        volatile boolean destroyed;

        TestAd(final int number) {
            title = "Test ad " + number;
            body = "Description of test ad " + number;
            callToAction = "Open " + number;
        }

        @Override
        public String getNetworkName() {
            return "Stand-in test network";
        }

    }

}
