/*
 * Shows a native ad as a full-screen translucent dialog. newInstance stores the loader and ad in
 * fields, onViewCreated renders them into the fragment's root through refreshViews, and the close
 * button dismisses the dialog. When the view is destroyed, the shared PopupAdProvider releases
 * that ad and starts loading the next one, so each popup leads to a fresh request.
 */
package org.drasanex.ads.max;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ClickUtils;

import org.drasanex.R;

public class PopupAdFragment extends DialogFragment {

    /**
     * Held only in memory and not in the arguments bundle, so a fragment the system recreates has
     * both fields null and dismisses itself in onViewCreated.
     */
    private volatile MaxNativeAdLoader nativeAdLoader;
    private volatile MaxAd nativeAd;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(
            DialogFragment.STYLE_NORMAL, 
            R.style.Dialog_TMessagesAddition_FullScreen_Translucence
        );
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_popup_ad, parent, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Without an ad there is nothing to render, so the dialog closes as soon as it is shown;
        // dismissing here would leave onActivityCreated without its dialog.
        if (nativeAdLoader == null || nativeAd == null) {
            view.post(this::dismiss);
            return;
        }
        BarUtils.setStatusBarColor(getDialog().getWindow(), Color.TRANSPARENT);
        refreshViews((ViewGroup) view);
    }

    /**
     * The binder inflates view_popup_ad itself, so the close button is looked up inside the
     * rendered ad view rather than the fragment's own layout.
     */
    private void refreshViews(final ViewGroup container) {
        if (nativeAdLoader == null || nativeAd == null) {
            return;
        }
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.view_popup_ad)
            .setTitleTextViewId(R.id.popup_ad_title)
            .setIconImageViewId(R.id.popup_ad_icon)
            .setBodyTextViewId(R.id.popup_ad_desc)
            .setCallToActionButtonId(R.id.popup_ad_action)
            .setMediaContentViewGroupId(R.id.popup_ad_media_view_container)
            .build();
        MaxNativeAdView nativeAdView = new MaxNativeAdView(binder, getContext());
        nativeAdLoader.render(nativeAdView, nativeAd);
        // Debounced so that rapid taps run dismiss only once.
        ClickUtils.applySingleDebouncing(
            nativeAdView.findViewById(R.id.popup_ad_close), view -> dismiss()
        );

        container.addView(nativeAdView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    @Override
    public void onDestroyView() {
        PopupAdProvider provider = PopupAdProvider.INSTANCE;
        provider.destroy();
        provider.loadAd();
        super.onDestroyView();
    }

    @Override
    public int show(final FragmentTransaction transaction, final String tag) {
        return super.show(transaction, tag);
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        super.show(manager, tag);
    }

    public void setNativeAd(final MaxNativeAdLoader nativeAdLoader, final MaxAd nativeAd) {
        this.nativeAdLoader = nativeAdLoader;
        this.nativeAd = nativeAd;
    }

    /**
     * The empty Bundle is set as arguments but carries nothing; the ad reaches the fragment only
     * through setNativeAd.
     */
    public static PopupAdFragment newInstance(final MaxNativeAdLoader nativeAdLoader, final MaxAd nativeAd) {
        Bundle args = new Bundle();
        PopupAdFragment fragment = new PopupAdFragment();
        fragment.setNativeAd(nativeAdLoader, nativeAd);
        fragment.setArguments(args);
        return fragment;
    }

}
