// Stand-in for the AppLovin MAX ad SDK, whose ad service can't be reached here: see README.md.
package com.applovin.mediation.nativeAds;

import android.view.View;

/** Names the layout, or the view, that an ad is rendered into and the ids of its parts. */
public class MaxNativeAdViewBinder {

    int layoutId;
    View mainView;
    int titleTextViewId;
    int bodyTextViewId;
    int iconImageViewId;
    int callToActionButtonId;
    int mediaContentViewGroupId;

    public static class Builder {

        private final MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder();

        public Builder(final int layoutId) {
            binder.layoutId = layoutId;
        }

        public Builder(final View mainView) {
            binder.mainView = mainView;
        }

        public Builder setTitleTextViewId(final int id) {
            binder.titleTextViewId = id;
            return this;
        }

        public Builder setBodyTextViewId(final int id) {
            binder.bodyTextViewId = id;
            return this;
        }

        public Builder setIconImageViewId(final int id) {
            binder.iconImageViewId = id;
            return this;
        }

        public Builder setCallToActionButtonId(final int id) {
            binder.callToActionButtonId = id;
            return this;
        }

        public Builder setMediaContentViewGroupId(final int id) {
            binder.mediaContentViewGroupId = id;
            return this;
        }

        public MaxNativeAdViewBinder build() {
            return binder;
        }

    }

}
