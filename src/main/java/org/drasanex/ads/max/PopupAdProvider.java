/*
 * Keeps one preloaded native ad as a shared instance and shows it in a PopupAdFragment. loadAd
 * fetches on a fresh loader, and showAd hands the ad to a new fragment and counts the show in
 * ConfigHelper. The fragment's own teardown calls destroy and loadAd to replace the ad.
 * loopOnceShow adds a one-shot display: it shows the ad now if ready or polls for up to five
 * seconds, and it shows nothing again until resetOnceShow is called.
 */
package org.drasanex.ads.max;

import android.app.Activity;
import android.os.Build;
import android.os.CountDownTimer;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

import org.drasanex.ConfigHelper;

public class PopupAdProvider {

    public static final PopupAdProvider INSTANCE = new PopupAdProvider();

    private volatile MaxNativeAdLoader nativeAdLoader;
    private volatile MaxAd nativeAd;
    private volatile boolean isLoading = false;
    /**
     * The fragment last shown, kept so an ad click can dismiss it; destroy clears it.
     */
    private PopupAdFragment fragment;
    private CountDownTimer countDownTimer;
    /**
     * Set once loopOnceShow has called showAd, whatever showAd returned, and cleared only by
     * resetOnceShow.
     */
    private boolean isOnceShowed = false;

    private PopupAdProvider() {}

    /**
     * Returns true only when a request started, and false while a load is pending or an ad is
     * held.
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
            "YOUR_POPUP_AD_UNIT_ID",
            Utils.getApp()
        );
        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                LogUtils.d("PopupAdProvider", "onNativeAdLoaded, NetworkName=" + ad.getNetworkName());
                if (nativeAd != null) {
                    nativeAdLoader.destroy(nativeAd);
                }
                nativeAd = ad;
                isLoading = false;
            }
            @Override
            public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                LogUtils.e("PopupAdProvider", "onAdLoadError : " + error.toString());
                isLoading = false;
            }
            @Override
            public void onNativeAdClicked(final MaxAd ad) {
                LogUtils.d("PopupAdProvider", "onNativeAdClicked");
                // A click on the ad closes the popup, and the fragment's onDestroyView then
                // releases this ad and loads the next.
                if (fragment != null) {
                    fragment.dismiss();
                }
            }
            @Override
            public void onNativeAdExpired(final MaxAd ad) {
                LogUtils.d("PopupAdProvider", "onNativeAdExpired");
            }
        });
        nativeAdLoader.loadAd();
        return true;
    }

    /**
     * Returns false without calling anything when the limit is hit, the activity is unusable or no
     * ad has loaded. Otherwise a new fragment is shown and the show is counted.
     */
    public boolean showAd(final Activity activity) {
        if (ConfigHelper.isPopupAdLimited()) {
            return false;
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        if (!isReady()) {
            return false;
        }
        fragment = PopupAdFragment.newInstance(nativeAdLoader, nativeAd);
        fragment.show(activity.getFragmentManager(), PopupAdFragment.class.getSimpleName());
        ConfigHelper.increasePopupAd();
        return true;
    }

    public boolean isReady() {
        return nativeAdLoader != null && nativeAd != null;
    }

    public void destroy() {
        if (nativeAdLoader != null && nativeAd != null) {
            nativeAdLoader.destroy(nativeAd);
        }
        nativeAdLoader = null;
        nativeAd = null;
        fragment = null;
    }

    public void loopOnceShow(final Activity activity) {
        if (isOnceShowed) {
            return;
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // A timer from an earlier call is stopped, so it can't show the popup a second time.
        cancelLoopOnceShow();
        if (isReady()) {
            showAd(activity);
            isOnceShowed = true;
            return;
        }
        // Polls about once a second for five seconds. If no tick finds the ad ready, onFinish does
        // nothing and isOnceShowed stays false, so a later call may try again.
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                // A finishing or destroyed activity stops the polling, since no popup can be shown
                // on it.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    cancelLoopOnceShow();
                    return;
                }
                // While the activity is stopped its state is saved and no fragment may be shown;
                // polling goes on, so the popup still shows if the user comes back in time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && activity.getFragmentManager().isStateSaved()) {
                    return;
                }
                if (isReady()) {
                    // The timer is cancelled before showing, so a later tick cannot show a second
                    // popup.
                    cancelLoopOnceShow();
                    showAd(activity);
                    isOnceShowed = true;
                }
            }
            @Override
            public void onFinish() {}
        };
        countDownTimer.start();
    }

    /**
     * Stops any pending poll without touching isOnceShowed, so a later loopOnceShow can still show
     * the ad.
     */
    public void cancelLoopOnceShow() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void resetOnceShow() {
        isOnceShowed = false;
    }

}
