/*
 * Serves banner ads through the mediation custom-event hook by loading a Facebook Audience Network
 * banner and returning it to the mediation listener. As in the AdMob event, the static init must
 * supply the activity before any request, and the banner first sits in a bottom-centred wrapper
 * inside AdsGameSpecific's frame layout. Here the wrapper is kept in a field and stays in the
 * frame layout after a load or an error, until onDestroy removes it. Clicks are forwarded to the
 * mediation listener.
 */
package in.mellavo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.cocos2dx.javascript.AppActivity;

public class FacebookCustomEvent implements CustomEventBanner {
    private AdView adView;
    private RelativeLayout relativeLayout;
    private static Activity activity = null;

    public static void init(Activity activity) {
        FacebookCustomEvent.activity = activity;
    }

    @Override
    public void requestBannerAd(final Context context,
                                final CustomEventBannerListener customEventBannerListener,
                                final String serverParameter,
                                final AdSize size,
                                final MediationAdRequest mediationAdRequest,
                                final Bundle customEventExtras) {

        // Always a 50-high banner, whatever size mediation asked for. The server parameter is
        // passed to the AdView constructor as its placement id.
        com.facebook.ads.AdSize adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
        Log.d("DTC", "custom admob init facebook");
        adView = new AdView(AppActivity.getContext(), serverParameter, adSize);
        relativeLayout = new RelativeLayout(activity);
        // Add the custom event to the Layout
        AdsGameSpecific.getFrameLayout().addView(relativeLayout);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(adView, lp);

        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d("DTC", "FB custom onError: " + adError.getErrorMessage());
                // Every error is reported as code 0, and the wrapper is left in place until
                // onDestroy.
                customEventBannerListener.onAdFailedToLoad(0);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d("DTC", "FB custom onAdLoaded");
                // The AdView must leave the wrapper before the listener attaches it elsewhere,
                // because a view can have only one parent.
                ViewGroup parentViewGroup = (ViewGroup) adView.getParent();
                if (parentViewGroup != null) {
                    parentViewGroup.removeView(adView);
                }
                customEventBannerListener.onAdLoaded(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d("DTC", "FB custom onAdClicked");

                customEventBannerListener.onAdClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        adView.loadAd();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Removing the wrapper from whatever parent holds it clears the empty layout left behind
        // in AdsGameSpecific's frame layout.
        if (relativeLayout != null) {
            ViewGroup wrapperParent = (ViewGroup) relativeLayout.getParent();
            if (wrapperParent != null) {
                wrapperParent.removeView(relativeLayout);
            }
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
