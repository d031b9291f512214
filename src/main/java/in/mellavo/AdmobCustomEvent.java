/*
 * Serves banner ads through the mediation custom-event hook by loading a standard AdMob banner and
 * handing it to the mediation listener. The static init must run before any request, because the
 * wrapper layout for each banner is built from the stored activity. Each request places a new
 * AdView in a bottom-centred wrapper inside AdsGameSpecific's frame layout while it loads. On
 * success or failure the wrapper is taken down, and on success the detached AdView goes to the
 * listener.
 */
package in.mellavo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.cocos2dx.javascript.AppActivity;

public class AdmobCustomEvent implements CustomEventBanner {
    private AdView adView;
    /**
     * Shared by every instance and set only by init. requestBannerAd reads it to build the wrapper
     * layout.
     */
    private static Activity activity = null;

    public static void init(Activity activity) {
        AdmobCustomEvent.activity = activity;
        Log.d("DTC", "custom admob init");
    }

    @Override
    public void requestBannerAd(final Context context,
                                final CustomEventBannerListener customEventBannerListener,
                                final String serverParameter,
                                final AdSize size,
                                final MediationAdRequest mediationAdRequest,
                                final Bundle customEventExtras) {

        // The size parameter from mediation is ignored, so every request asks for a smart banner.
        AdSize adSize = AdSize.SMART_BANNER;
        // This replaces any AdView held from an earlier request, so onDestroy only reaches the
        // latest one.
        adView = new AdView(AppActivity.getContext());
        adView.setAdSize(adSize);
        Log.d("DTC", "custom admob init final");
        final RelativeLayout relativeLayout = new RelativeLayout(activity);
        // Add the custom event to the Layout
        AdsGameSpecific.getFrameLayout().addView(relativeLayout);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Together with CENTER_HORIZONTAL, this pins the banner to the bottom centre of the
        // wrapper while it loads.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(adView, lp);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Every failure is reported to mediation as code 0, whatever code i the SDK gave.
                customEventBannerListener.onAdFailedToLoad(0);
                AdsGameSpecific.getFrameLayout().removeView(relativeLayout);
                Log.d("DTC", "admobs ban failed");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.e("DTC", "admobs ban custom open");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("DTC", "admobs ban custom onAdLoaded");
                // A view can have only one parent, so the AdView leaves the wrapper before the
                // mediation listener attaches it elsewhere; otherwise Android's addView would
                // throw IllegalStateException.
                ViewGroup parentViewGroup = (ViewGroup) adView.getParent();
                if (parentViewGroup != null) {
                    parentViewGroup.removeView(adView);
                }
                AdsGameSpecific.getFrameLayout().removeView(relativeLayout);
                customEventBannerListener.onAdLoaded(adView);
            }

            @Override
            public void onAdClicked() {
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        // The mediation server parameter is used directly as the ad unit id, and it has to be set
        // before loadAd.
        adView.setAdUnitId(serverParameter);
        adView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
