/*
 * Exposes the assets of an OpenRTBNativeController to the native placement as text and image
 * views. prepare creates the controller, and it must run before any method that uses the
 * controller. loadComponents then loads the assets, and getText or getDisplayMedia look an asset
 * up by name and build a view for it. Each view they build gets a click handler that passes the
 * click to the controller and reports it to the listener set by setListener. release frees the
 * controller and clears that shared listener.
 */
package com.pelvatix.ads.nativeopenrtbnativeadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.nativeplacement.BaseNativeComponentBundle;
import com.pelvatix.ads.nativeplacement.NativeAdAdapter;
import com.pelvatix.ads.nativeplacement.NativeComponentBundle;
import com.pelvatix.ads.nativeplacement.VASDisplayMediaView;
import com.pelvatix.ads.nativeplacement.VASTextView;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeController;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeController.Asset;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeController.DataAsset;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeController.ImageAsset;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeController.LoadAssetsListener;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeController.OpenRTBNativeControllerListener;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeController.TitleAsset;

import java.util.List;

/**
 * A {@link NativeAdAdapter} implementation for Open RTB Native ads.
 */
public class NativeOpenRTBNativeAdapter implements NativeAdAdapter {

    /** The logger. */
    private static final Logger logger = Logger.getInstance(NativeOpenRTBNativeAdapter.class);

    /**
     * Replaced with a new instance on each prepare call; null before the first one.
     */
    private OpenRTBNativeController controller;

    /**
     * May be null; it is read when a callback fires, not when the callback is set up.
     */
    private NativeAdAdapterListener listener;

    @Override
    public String getAdType() {
        return controller.getAdType();
    }

    @Override
    public VASTextView getText(final NativeComponentBundle bundle, final Context context,
                               final String assetName) {
        VASTextView textView = null;
        Asset asset = controller.getAsset(assetName);

        // Obtain the text.
        String text = null;

        // Only title assets (their text) and data assets (their value) give text. Any other asset
        // type, or a missing asset, fails both instanceof checks and leaves text null.
        if (asset instanceof TitleAsset) {
            text = ((TitleAsset)asset).getText();
        } else if (asset instanceof DataAsset) {
            text = ((DataAsset)asset).getValue();
        } else {
            text = null;
        }

        // This also covers a title or data asset whose own text is null, so no empty view is
        // built.
        if (null == text) {
            logger.e(String.format("Asset does not support text view: %s", assetName));
            return null;
        }

        textView = new VASTextView(context);
        textView.setText(text);

        bindClickListener(bundle, context, assetName, textView);

        return textView;
    }

    @Override
    public VASDisplayMediaView getDisplayMedia(final NativeComponentBundle bundle,
                                               final Context context, final String assetName) {

        ImageAsset imageAsset = null;
        Asset asset = controller.getAsset(assetName);

        // A missing asset is null, so it fails this check just like an asset of another type.
        if (asset instanceof ImageAsset) {
            imageAsset = (ImageAsset)asset;
        }

        if (null == imageAsset) {
            logger.e(String.format("Asset does not support image view: %s", assetName));
            return null;
        }

        // A null bitmap means the asset is not loaded yet, so loadComponents must have finished
        // for this asset first.
        Bitmap bitmap = imageAsset.getBitmap();
        if (null == bitmap) {
            logger.e(String.format("Bitmap not loaded for image: %s", assetName));
            return null;
        }
        NativeImageView imageView = new NativeImageView(context);

        // Each axis is chosen on its own: the size declared on the asset wins, and the bitmap's
        // own size is the fallback. For example, a declared width of 300, no declared height and a
        // 600x400 bitmap give 300x400.
        int height = imageAsset.getHeight() == null ? bitmap.getHeight() : imageAsset.getHeight();
        int width = imageAsset.getWidth() == null ? bitmap.getWidth() : imageAsset.getWidth();
        imageView.setBitmap(bitmap, width, height);

        bindClickListener(bundle, context, assetName, imageView);

        return imageView;

    }

    @Override
    public BaseNativeComponentBundle getBundle(final NativeComponentBundle bundle,
                                               final String bundleName) {
        // This adapter never supplies a bundle; every call returns null.
        logger.w("Open RTB Native deos not support component bundles.");
        return null;
    }

    @Override
    public void fireImpression() {
        controller.fireImpression();
    }

    @Override
    public void invokeDefaultAction(final Context context) {
        // The callback reads the listener field when it runs, so if release has run by then,
        // leaving the app is not reported.
        controller.invokeDefaultAction(context,new OpenRTBNativeControllerListener() {
            @Override
            public void onAdLeftApplication() {
                if (listener != null ) {
                    listener.onAdLeftApplication();
                }
            }
        });
    }

    @Override
    public void setListener(final NativeAdAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public void abortLoadComponents() {
        controller.abortLoadAssets();
    }

    @Override
    public List<String> getComponentIds(final NativeComponentBundle bundle) {
        // The bundle is ignored; the ids come straight from the controller.
        return controller.getComponentIds();
    }

    @Override
    public boolean isComponentLoaded(final String componentId) {
        // An unknown id gives false instead of an error.
        Asset asset = controller.getAsset(componentId);
        if (asset == null) {
            return false;
        } else {
            return asset.isLoaded();
        }
    }

    @Override
    public ErrorInfo prepare(final AdContent adContent) {
        // A fresh controller is made on every call, and its ErrorInfo is returned unchanged.
        controller = new OpenRTBNativeController();
        ErrorInfo errorInfo = controller.prepare(adContent);
        return errorInfo;
    }

    @Override
    public void release() {
        controller.release();
        // Clearing the listener stops later default-action callbacks from reaching the caller.
        listener = null;
    }

    @Override
    public void loadComponents(final int priority,
                               final LoadComponentsListener loadComponentsListener) {

        // With no listener the load is never started, so no completion is reported.
        if (null == loadComponentsListener) {
            logger.e("LoadComponentsListener cannot be null");
            return;
        }

        controller.loadAssets(priority, new LoadAssetsListener() {
            @Override
            public void onComplete(ErrorInfo errorInfo) {
                loadComponentsListener.onComplete(errorInfo);
            }
        });
    }

    /** Binds the click listener to a view. */
    void bindClickListener(final NativeComponentBundle bundle, final Context context,
                           final String assetName, final View view) {
        // Any click listener the view had before is replaced.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is copied when the click happens, so this callback and the
                // onClicked below both use that copy, even if release runs afterward.
                NativeAdAdapterListener listener = NativeOpenRTBNativeAdapter.this.listener;
                NativeOpenRTBNativeAdapter.this.controller.fireClick(context, assetName,
                        new OpenRTBNativeControllerListener() {
                    @Override
                    public void onAdLeftApplication() {
                        if (listener != null) {
                            listener.onAdLeftApplication();
                        }
                    }
                });
                // The bundle reported is the one passed in when the view was built.
                if (null != listener) {
                    listener.onClicked(bundle);
                }
            }
        });
    }
}
