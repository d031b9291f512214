/* Stand-in for the pelvatix ads SDK core's native-ad adapter interface, which native adapter plug-ins implement. */
package com.pelvatix.ads.nativeplacement;

import android.content.Context;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;

import java.util.List;

public interface NativeAdAdapter {
    interface NativeAdAdapterListener {
        void onAdLeftApplication();

        void onClicked(NativeComponentBundle bundle);
    }

    interface LoadComponentsListener {
        /** error is null when every component loaded. */
        void onComplete(ErrorInfo error);
    }

    String getAdType();

    VASTextView getText(NativeComponentBundle bundle, Context context, String componentId);

    VASDisplayMediaView getDisplayMedia(NativeComponentBundle bundle, Context context, String componentId);

    BaseNativeComponentBundle getBundle(NativeComponentBundle bundle, String bundleName);

    void fireImpression();

    void invokeDefaultAction(Context context);

    void setListener(NativeAdAdapterListener listener);

    void abortLoadComponents();

    List<String> getComponentIds(NativeComponentBundle bundle);

    boolean isComponentLoaded(String componentId);

    ErrorInfo prepare(AdContent adContent);

    void release();

    void loadComponents(int timeoutMillis, LoadComponentsListener listener);
}
