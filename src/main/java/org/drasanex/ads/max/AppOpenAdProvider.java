/*
 * Loads one native ad through the MAX SDK and shows it full screen over an activity, using a
 * single shared instance. loadAd starts a request on a fresh loader, and the listener stores the
 * result. showAd runs only once both loader and ad exist; it hands them to an AppOpenAdView and
 * counts the show in ConfigHelper. Showing does not release the ad, so destroy and then loadAd are
 * needed before another ad can be fetched.
 */
package org.drasanex.ads.max;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

import java.lang.ref.WeakReference;

import org.drasanex.ConfigHelper;

public class AppOpenAdProvider {

    public static final AppOpenAdProvider INSTANCE = new AppOpenAdProvider();

    private volatile MaxNativeAdLoader nativeAdLoader;
    private volatile MaxAd nativeAd;
    /**
     * Set by loadAd and cleared by either load callback; while it is set, further loadAd calls
     * return false.
     */
    private volatile boolean isLoading = false;
    private volatile WeakReference<Activity> activityReference;
    private volatile OnShowAdCompleteListener listener;

    private AppOpenAdProvider() {}

    /**
     * Returns true only when a new request was started. It returns false while one is pending or
     * an ad is already held, so repeated calls never stack requests.
     */
    public boolean loadAd() {
        if (isLoading) {
            return false;
        }

        if (isReady()) {
            return false;
        }

        isLoading = true;
        nativeAdLoader = new MaxNativeAdLoader(
            "YOUR_APP_OPEN_AD_UNIT_ID",
            Utils.getApp()
        );
        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                LogUtils.d("AppOpenAdProvider", "onNativeAdLoaded, NetworkName=" + ad.getNetworkName());
                // A previous ad still held is released before the new one replaces it, so at most
                // one ad is kept.
                if (nativeAd != null) {
                    nativeAdLoader.destroy(nativeAd);
                }
                nativeAd = ad;
                isLoading = false;
            }
            @Override
            public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                LogUtils.e("AppOpenAdProvider", "onAdLoadError : " + error.toString());
                // Only the flag is cleared and no retry is made, so the next loadAd call starts
                // over.
                isLoading = false;
            }
            @Override
            public void onNativeAdClicked(final MaxAd ad) {
                LogUtils.d("AppOpenAdProvider", "onNativeAdClicked");
                // Clicking the ad finishes the activity passed to showAd, if that activity can
                // still be reached through the weak reference.
                if (activityReference != null) {
                    Activity activity = activityReference.get();
                    if (activity != null) {
                        ActivityUtils.finishActivity(activity);
                    }
                }
            }
            @Override
            public void onNativeAdExpired(final MaxAd ad) {
                LogUtils.d("AppOpenAdProvider", "onNativeAdExpired");
            }
        });
        nativeAdLoader.loadAd();
        return true;
    }

    /**
     * Returns true only when the ad view was set up. The listener is called at once when no ad is
     * ready, so the caller can go on, but it is not called when the limit is hit or the activity
     * is unusable.
     */
    public boolean showAd(final Activity activity, final OnShowAdCompleteListener listener) {
        if (ConfigHelper.isAppOpenLimited()) {
            return false;
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        this.activityReference = new WeakReference<>(activity);
        // Kept in a field and read again when the countdown ends, so a later showAd or destroy
        // changes or clears who is told.
        this.listener = listener;
        if (!isReady()) {
            if (this.listener != null) {
                this.listener.onShowAdComplete();
            }
            return false;
        }
        AppOpenAdView adView = new AppOpenAdView(activity);
        adView.setListener(
            new AppOpenAdView.OnCountDownListener() {
                @Override
                public void onCountDownFinish() {
                    if (AppOpenAdProvider.this.listener != null) {
                        AppOpenAdProvider.this.listener.onShowAdComplete();
                    }
                }
                @Override
                public void onCountDownTick(int secondsUntilFinished) {}
            }
        );
        adView.setNativeAd(nativeAdLoader, nativeAd);
        ConfigHelper.increaseAppOpenAd();
        return true;
    }

    public boolean isReady() {
        return nativeAdLoader != null && nativeAd != null;
    }

    /**
     * Releases the held ad and drops every reference, so isReady turns false and the next loadAd
     * builds a new loader.
     */
    public void destroy() {
        if (nativeAdLoader != null && nativeAd != null) {
            nativeAdLoader.destroy(nativeAd);
        }
        nativeAdLoader = null;
        nativeAd = null;
        listener = null;
        if (activityReference != null) {
            activityReference.clear();
            activityReference = null;
        }
    }

    public interface OnShowAdCompleteListener { public void onShowAdComplete(); }

}
