// Stand-in for the AppLovin MAX ad SDK, whose ad service can't be reached here: see README.md.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/** Holds the binder's view, or its layout inflated, for a loader to render an ad into. */
public class MaxNativeAdView extends FrameLayout {

    final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(final MaxNativeAdViewBinder binder, final Context context) {
        super(context);
        this.binder = binder;
        if (binder.mainView != null) {
            addView(binder.mainView);
        } else {
            LayoutInflater.from(context).inflate(binder.layoutId, this, true);
        }
    }

}
