/*
 * Renders a native ad into this view's inflated layout, places the result over the activity's
 * content and runs a five-second countdown on the skip label. setListener should be called before
 * setNativeAd, because setNativeAd starts the countdown, which reports each tick and its end to
 * the listener. A skip tap ends the countdown early through the same finish path.
 */
package org.drasanex.ads.max;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.blankj.utilcode.util.ClickUtils;

import org.drasanex.R;

public class AppOpenAdView extends FrameLayout {

    private TextView skipView;
    private CountDownTimer countDownTimer;
    private OnCountDownListener listener;

    public AppOpenAdView(final Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_app_open_ad, this, true);
        skipView = findViewById(R.id.app_open_ad_skip);
    }

    /**
     * The context must be an Activity, since the rendered ad is added to its content view; the
     * binder looks up the title, icon and media ids in this view's layout.
     */
    public void setNativeAd(final MaxNativeAdLoader nativeAdLoader, final MaxAd nativeAd) {
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(this)
            .setTitleTextViewId(R.id.app_open_ad_title)
            .setIconImageViewId(R.id.app_open_ad_icon)
            .setMediaContentViewGroupId(R.id.app_open_ad_media_view_container)
            .build();
        MaxNativeAdView nativeAdView = new MaxNativeAdView(binder, getContext());
        nativeAdLoader.render(nativeAdView, nativeAd);

        final ViewGroup contentView = ((Activity) getContext()).findViewById(android.R.id.content);
        contentView.addView(nativeAdView, new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ));
        ClickUtils.applySingleDebouncing(skipView, view -> {
            // Calling onFinish by hand after cancel makes a skip act like the timer running out.
            // onFinish nulls the timer, so further taps do nothing.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }
        });

        startCountDown();
    }

    public void setListener(final OnCountDownListener listener) {
        this.listener = listener;
    }

    /**
     * A running timer is never replaced, so a second setNativeAd call does not start a second
     * countdown.
     */
    private void startCountDown() {
        if (countDownTimer != null) {
            return;
        }
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                // Remaining time is rounded up to whole seconds, so 4300 ms shows "5 Skip" and 300
                // ms shows "1 Skip".
                int second = (int) ((millisUntilFinished + 999) / 1000);
                skipView.setText(second + " Skip");
                if (listener != null) {
                    listener.onCountDownTick(second);
                }
            }
            @Override
            public void onFinish() {
                skipView.setText("Skip");
                if (listener != null) {
                    listener.onCountDownFinish();
                }
                // Cleared so a later startCountDown can begin a new countdown, and a skip tap
                // after the end finds no timer.
                countDownTimer = null;
            }
        };
        countDownTimer.start();
    }

    public interface OnCountDownListener {
        void onCountDownTick(int secondsUntilFinished);
        void onCountDownFinish();
    }

}
