package com.pelvatix.ads.openrtbnativecontroller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.support.utils.ActivityUtils;
import com.pelvatix.ads.utils.HttpUtils;
import com.pelvatix.ads.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A controller for handling Native ads that conform to the OpenRTB native specification.
 */
public class OpenRTBNativeController {
    /**
     * Asset downloads run here, at most five at a time. Each result is sent back to the handler
     * thread as an asset-loaded message.
     */
    private final ExecutorService executor;

    /*
     * Used for asset loading timeouts, timely processing of asset loaded events, and cleaning up the queue when shutdown
     * or reset are called to avoid queued up messages completing at an undesired time.
     */
    private final Handler handler;

    private static final Logger logger = Logger.getInstance(OpenRTBNativeController.class);

    /**
     * Called when an error occurs during asset creation.
     */
    public final static int ERROR_CREATING_ASSETS = -1;

    /**
     * Called when an error occurs while loading assets. Only assigned if a required asset fails to load.
     */
    public final static int ERROR_LOADING_ASSET = -2;

    /**
     * Called when the {@link #loadAssets(int, LoadAssetsListener)} timeout is reached.
     */
    public final static int ERROR_LOAD_TIMED_OUT = -3;

    /**
     * Called when a load assets request is made while another load is in progress.
     */
    public final static int ERROR_ASSET_LOAD_IN_PROGRESS = -4;

    /**
     * Called when a load assets request is made before the native object is created.
     */
    public final static int ERROR_NOT_CREATED = -5;

    private Map<String, Integer> assetIds;
    private NativeObject nativeObject;
    private LoadAssetsMessage activeLoad;

    /**
     * Listener for ad events.
     */
    public interface OpenRTBNativeControllerListener {
        /**
         * Called when the View embeds a Uri which leaves this application (due to an ad click for example).
         */
        void onAdLeftApplication();
    }

    /**
     * Listens for the {@link OpenRTBNativeController} to complete loading of all assets.
     */
    public interface LoadAssetsListener {
        /**
         * Called upon completion of the load assets request.
         *
         * @param error The error which occurred loading assets or null if all assets were successfully loaded.
         */
        void onComplete(ErrorInfo error);
    }

    public String getAdType() {
        return "inline";
    }

    public OpenRTBNativeController() {
        // All load state (activeLoad and its counters and flags) is read and changed only on this
        // one thread, so it needs no locking. Requests are handled strictly in the order they are
        // posted.
        final HandlerThread ht = new HandlerThread(OpenRTBNativeController.class.getName());
        ht.start();
        handler = new Handler(ht.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // The message codes below are the ones posted by this class: 0 load, 1 timeout, 2
                // asset loaded, 3 abort, 4 complete, 5 release.
                if (msg == null) {
                    return true;
                }

                switch (msg.what) {
                    case 0: // LOAD
                        startLoad((LoadAssetsMessage) msg.obj);
                        break;
                    case 1: // LOAD_TIMEOUT
                        onLoadTimeout((LoadAssetsMessage) msg.obj);
                        break;
                    case 2: // ASSET_LOADED
                        onAssetLoaded((AssetLoadedMessage) msg.obj);
                        break;
                    case 3: // ABORT
                        abortActiveLoad();
                        break;
                    case 4: // COMPLETE
                        finishLoad((LoadAssetsMessage) msg.obj);
                        break;
                    case 5: // RELEASE_ASSETS
                        releaseAssets();
                        break;
                    default:
                        logger.w(String.format("Received unexpected message with what = %d", msg.what));
                        break;
                }
                return true;
            }
        });

        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Returns true if the ad content contains a supported native object.
     */
    public static boolean accepts(AdContent adContent) {
        if (adContent == null || adContent.getContent() == null) {
            return false;
        }
        try {
            JSONObject jsonNative = new JSONObject(adContent.getContent()).getJSONObject("native");
            // A missing "ver" is treated as 1.1, so the stricter checks apply. A version other
            // than "1" or "1.1" is rejected.
            String version = jsonNative.optString("ver", "1.1");
            if ("1".equalsIgnoreCase(version)) {
                return true;
            }
            if ("1.1".equalsIgnoreCase(version)) {
                // Version 1.1 requires assets and a link
                jsonNative.getJSONArray("assets");
                jsonNative.getJSONObject("link");
                return true;
            }
        } catch (JSONException e) {
            // Content is not a valid native object
        }
        return false;
    }


    /**
     * Fires the impression tracker urls
     */
    public void fireImpression() {
        fireTrackers(getImpressionTrackers());
    }

    /**
     * @param componentId specifies to the component that was touched
     * @param listener    invoked on completion of the URL load
     */
    public void fireClick(Context context, String componentId, OpenRTBNativeControllerListener listener) {
        // Returns null before prepare succeeds, for a name not in the component map, or when no
        // asset has the mapped id.
        Asset asset = getAsset(componentId);

        if (asset == null) {
            logger.e(String.format("Unable to fire click for unknown component '%s'", componentId));
            return;
        }
        Link link = asset.getLink();

        if (link == null) {
            if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Unable to fire click - Link is null for component '%s'", componentId));
            }
            return;
        }
        //If we have a link, then fire all click tracker urls
        fireTrackers(link.getClickTrackerUrls());
        // Set the uri to an action
        invokeLink(context, link, listener);
    }

    /**
     * Invokes the default action for the ad, which is specified in the link url field.
     *
     * @param listener invoked on completion of the URL load
     */
    public void invokeDefaultAction(Context context, OpenRTBNativeControllerListener listener) {
        Link link = getLink();
        if (link == null) {
            if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d("Cannot invoke default action. Link is null");
            }
        } else {
            invokeLink(context, link, listener);
        }
    }

    /**
     * Convenience method that checks to see if the specified url can be opened within the
     * application or the browser and invokes it.
     *
     * @param context  An Android context. Note that the actual Activity passed via the context is what is expected to handle the url.
     * @param listener invoked on completion of the URL load
     * @return true if the url can be handled by the application or the browser.
     */
    static boolean invokeUrl(Context context, String url, OpenRTBNativeControllerListener listener) {
        if (context == null || url == null) {
            logger.d("Unable to invoke action when context or url is null");
            return false;
        }
        // Set the uri to an action
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (Logger.isLogLevelEnabled(Log.DEBUG)) {
            logger.d(String.format("Invoking url '%s'", url));
        }
        // The resolve check lets an unhandled url return false without starting anything, so the
        // caller can try the fallback. The listener is told only when an activity was started.
        if (canResolveIntent(context, intent) && startActivityWithBrandSafety(context, intent)) {
            if (listener != null) {
                listener.onAdLeftApplication();
            }
            return true;
        }
        if (Logger.isLogLevelEnabled(Log.DEBUG)) {
            logger.d(String.format("Invalid or unsupported url '%s'", url));
        }
        return false;
    }

    /**
     * Invokes the specified Link.
     * Uses the Link fallback url if invoking the Link's url fails.
     *
     * @param context  An Android context. Note that the actual Activity passed via the context is what is expected to handle the url.
     * @param listener invoked on completion of the URL load
     */
    static void invokeLink(Context context, Link link, OpenRTBNativeControllerListener listener) {
        if (link == null) {
            return;
        }
        // A null primary url fails in invokeUrl and falls through to the fallback. A null fallback
        // fails the same way, and only a log line results.
        if (invokeUrl(context, link.url, listener)) {
            return;
        }
        logger.d("Invoking url failed. Attempting to use fallback url");
        if (!invokeUrl(context, link.fallbackUrl, listener)) {
            logger.d("Invoking fallback url failed.");
        }
    }

    /**
     * Starts the activity after reporting the click to the brand safety tracker.
     */
    public static boolean startActivityWithBrandSafety(Context context, Intent intent) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Lcom/pelvatix/ads/support/utils/ActivityUtils;->startActivity(Landroid/content/Context;Landroid/content/Intent;)Z");
        // A null intent returns false without reporting a click.
        if (intent == null) {
            return false;
        }
        // The click is reported before the start attempt, so it is recorded even if the activity
        // fails to start.
        BrandSafetyUtils.detectAdClick(intent, "com.pelvatix.ads");
        return ActivityUtils.startActivity(context, intent);
    }

    /**
     * Asynchronously loads the assets of the native object.
     *
     * @param timeoutMillis The timeout in milliseconds for the load to complete.
     * @param listener      To be invoked upon completion of the load.
     */
    public void loadAssets(int timeoutMillis, LoadAssetsListener listener) {
        // Without a listener the request is dropped, since completion could not be reported.
        if (listener == null) {
            logger.e("LoadAssetsListener cannot be null");
            return;
        }
        // The request is only queued here; all checks against the current load happen later on the
        // handler thread.
        handler.sendMessage(handler.obtainMessage(0, new LoadAssetsMessage(timeoutMillis, listener)));
    }

    /**
     * Aborts loading assets. The completion listener will not be called when aborted.
     * <p>
     * Does nothing if no load is in progress.
     */
    public void abortLoadAssets() {
        // Queued behind any pending load request, so an abort issued right after loadAssets
        // applies to that load.
        handler.sendMessage(handler.obtainMessage(3));
    }

    /**
     * Returns the list of component ids.
     */
    public List<String> getComponentIds() {
        return new ArrayList<>(assetIds.keySet());
    }

    /**
     * Returns the Asset identified by the specified component id. Null if not found.
     */
    public Asset getAsset(String componentId) {
        if (nativeObject == null) {
            return null;
        }
        // Component names map to fixed asset ids (see initAssetIds). A component resolves only if
        // the ad's asset "id" equals that number.
        Integer id = assetIds.get(componentId);
        if (id == null) {
            return null;
        }
        return nativeObject.assets.get(id);
    }

    /**
     * Returns a list of tracking urls for the impression event
     *
     * @return url list
     */
    public List<String> getImpressionTrackers() {
        return nativeObject == null ? null : nativeObject.impressionTrackers;
    }

    /**
     * Returns the url of the JavaScript file for third-party
     * tracking of viewability and event verification. May be null.
     *
     * @return javascript url or null
     */
    public String getJSTracker() {
        return nativeObject == null ? null : nativeObject.jsTracker;
    }

    /**
     * Returns the default link for the native ad.
     */
    public Link getLink() {
        return nativeObject == null ? null : nativeObject.link;
    }

    /**
     * Returns the click url assigned to the default link.
     */
    public String getDefaultAction() {
        if (nativeObject != null) {
            Link link = nativeObject.link;
            if (link != null) {
                return link.url;
            }
        }
        return null;
    }

    static class LoadAssetsMessage {
        final int timeoutMillis;
        final LoadAssetsListener listener;

        /**
         * Set once when the load starts. The load completes when loadedCount reaches it; failed
         * optional assets count too.
         */
        int assetCount;
        int loadedCount;
        ErrorInfo error;

        /**
         * Once either flag is set, asset results that arrive later from the executor are ignored.
         */
        boolean timedOut;
        boolean aborted;

        LoadAssetsMessage(int timeoutMillis, LoadAssetsListener listener) {
            this.timeoutMillis = timeoutMillis;
            this.listener = listener;
            this.assetCount = 0;
            this.loadedCount = 0;
        }
    }

    static class AssetLoadedMessage {
        final LoadAssetsMessage loadRequest;
        final Asset asset;
        final ErrorInfo error;

        AssetLoadedMessage(LoadAssetsMessage loadRequest, Asset asset, ErrorInfo error) {
            this.loadRequest = loadRequest;
            this.asset = asset;
            this.error = error;
        }
    }

    static boolean canResolveIntent(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT, the ones
        // an implicit ACTION_VIEW start can reach.
        return list != null && list.size() > 0;
    }

    static String[] toStringArray(JSONArray array) throws JSONException {
        String[] asArray;
        // A null array yields an empty array, not null, so callers can always wrap the result in a
        // list.
        if (array == null) {
            asArray = new String[0];
        } else {
            asArray = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                asArray[i] = array.getString(i);
            }
        }
        return asArray;
    }


    /**
     * Fires a collection of trackers asynchronously.
     *
     * @param trackingUrls The list of urls to fire. A null list is ignored.
     */
    void fireTrackers(List<String> trackingUrls) {
        if (trackingUrls == null || trackingUrls.isEmpty()) {
            logger.d("No tracking urls to fire");
            return;
        }
        // This is a read-only view, not a copy. The urls are read when the runnable runs, not when
        // it is posted.
        final List<String> trackers = Collections.unmodifiableList(trackingUrls);

        // Trackers fire one after another on a separate thread, so load messages on the handler
        // thread are not held up. Null and empty entries are skipped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String trackingUrl : trackers) {
                    if (TextUtils.isEmpty(trackingUrl)) {
                        continue;
                    }
                    if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                        logger.d(String.format("Firing tracking url '%s'", trackingUrl));
                    }
                    HttpUtils.getContentFromGetRequest(trackingUrl);
                }
            }
        }).start();
    }


    /**
     * Parses the ad content into assets and maps the component ids to asset ids.
     * Returns null on success, otherwise the error.
     */
    public ErrorInfo prepare(AdContent adContent) {
        // The object is created before parsing and reset to null on any failure. A failed prepare
        // therefore makes later loads fail with ERROR_NOT_CREATED, and getters return null.
        nativeObject = new NativeObject();
        try {
            nativeObject.parseContent(adContent.getContent());
            initAssetIds(adContent.getMetadata());
        } catch (Exception e) {
            nativeObject = null;
            ErrorInfo errorInfo = new ErrorInfo(OpenRTBNativeController.class.getName(), "Error creating assets",
                    ERROR_CREATING_ASSETS);
            logger.e(errorInfo.toString(), e);
            return errorInfo;
        }
        return null;
    }


    void initAssetIds(Map<String, Object> metadata) {
        assetIds = new HashMap<>();
        // Fixed asset ids per component name; for example "title" finds an asset only if its "id"
        // is 100100100.
        assetIds.put("title", 100100100);
        assetIds.put("body", 100101100);
        assetIds.put("iconImage", 100102100);
        assetIds.put("mainImage", 100103100);
        assetIds.put("callToAction", 100104100);
        assetIds.put("rating", 100105100);
        assetIds.put("disclaimer", 100106100);
    }

    /**
     * Called when the controller should release any intermediate resources held by the controller that are no longer needed and
     * assets that aren't expected to be used in the future.
     */
    public void release() {
        handler.sendMessage(handler.obtainMessage(5));
    }

    // *** Internal Implementation ***

    void releaseAssets() {
        logger.d("Releasing native assets");
        // Any running load is cancelled first, and its listener is not called. The native object
        // itself stays, so getters keep working but getAsset returns null once assets are cleared.
        abortActiveLoad();
        // Ends this ad's threads: downloads still running finish, trackers already queued still fire.
        executor.shutdown();
        handler.getLooper().quitSafely();
        if (nativeObject == null) {
            return;
        }
        if (nativeObject.assets != null) {
            nativeObject.assets.clear();
        }
        if (nativeObject.impressionTrackers != null) {
            nativeObject.impressionTrackers.clear();
        }
    }

    void notifyLoadError(LoadAssetsMessage loadRequest) {
        logger.e(loadRequest.error.toString());
        if (loadRequest.listener != null) {
            loadRequest.listener.onComplete(loadRequest.error);
        }
    }

    void abortActiveLoad() {
        if (activeLoad == null) {
            logger.d("No active load to abort");
            return;
        }
        // The flag matters even after this load's messages are cleared. Executor tasks still
        // running will post their results later, and onAssetLoaded drops them by this flag.
        activeLoad.aborted = true;
        handler.removeCallbacksAndMessages(activeLoad);
        activeLoad = null;
    }

    void startLoad(final LoadAssetsMessage loadRequest) {
        if (nativeObject == null) {
            loadRequest.error = new ErrorInfo(OpenRTBNativeController.class.getName(),
                    "Native object has not been created", ERROR_NOT_CREATED);
            notifyLoadError(loadRequest);
            return;
        }
        // A request arriving while another is active is failed through its own listener; the
        // active load is left untouched.
        if (!setActiveLoad(loadRequest)) {
            return;
        }
        // Never zero after a successful prepare, since parseContent rejects content without
        // assets. This lets loadedCount reach assetCount and post completion.
        loadRequest.assetCount = nativeObject.assets.size();
        if (Logger.isLogLevelEnabled(Log.DEBUG)) {
            logger.d(String.format("Requesting load of %d assets", loadRequest.assetCount));
        }
        // A timeout of zero or less means the load has no time limit.
        if (loadRequest.timeoutMillis > 0) {
            handler.sendMessageDelayed(handler.obtainMessage(1, loadRequest), loadRequest.timeoutMillis);
        }
        // Each asset is loaded on the executor and reported back to the handler thread
        for (Integer id : nativeObject.assets.keySet()) {
            final Asset asset = nativeObject.assets.get(id);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ErrorInfo error = asset.load();
                    handler.sendMessage(handler.obtainMessage(2, new AssetLoadedMessage(loadRequest, asset, error)));
                }
            });
        }
    }

    void finishLoad(LoadAssetsMessage loadRequest) {
        if (loadRequest.error == null) {
            logger.d("Asset loading completed successfully");
        } else {
            logger.e(String.format("Asset loading completed with error: %s", loadRequest.error.toString()));
        }
        // Drops this load's pending timeout, so it can't fire against a later load; queued tracker
        // runnables stay. Asset results still waiting are dropped by the aborted/timedOut flags.
        activeLoad = null;
        handler.removeCallbacksAndMessages(loadRequest);
        if (loadRequest.listener != null) {
            loadRequest.listener.onComplete(loadRequest.error);
        }
    }

    void onLoadTimeout(LoadAssetsMessage loadRequest) {
        // A timeout belonging to a load that already finished or was replaced is ignored.
        if (activeLoad != loadRequest) {
            logger.d("Asset load request timed out but is no longer the active request");
            return;
        }
        activeLoad.timedOut = true;
        loadRequest.error = new ErrorInfo(OpenRTBNativeController.class.getName(), "Load assets timed out",
                ERROR_LOAD_TIMED_OUT);
        finishLoad(loadRequest);
    }

    boolean setActiveLoad(LoadAssetsMessage loadRequest) {
        if (activeLoad != null) {
            loadRequest.error = new ErrorInfo(OpenRTBNativeController.class.getName(),
                    "Only one active load request allowed at a time", ERROR_ASSET_LOAD_IN_PROGRESS);
            notifyLoadError(loadRequest);
            return false;
        }
        activeLoad = loadRequest;
        return true;
    }

    void onAssetLoaded(AssetLoadedMessage message) {
        LoadAssetsMessage loadRequest = message.loadRequest;
        // Results from executor tasks that finish after an abort, timeout or required-asset
        // failure are discarded here.
        if (loadRequest.aborted) {
            logger.d("Ignoring asset loaded after abort");
            return;
        }
        if (loadRequest.timedOut) {
            logger.d("Ignoring asset loaded after timeout");
            return;
        }
        loadRequest.loadedCount += 1;
        if (Logger.isLogLevelEnabled(Log.DEBUG)) {
            logger.d(String.format("%d assets loaded", loadRequest.loadedCount));
        }
        // If the asset could not be loaded and it was required then abort the load
        if (message.error != null) {
            // A failed required asset ends the load at once with that asset's error. The aborted
            // flag makes the remaining results be ignored.
            if (message.asset.isRequired()) {
                logger.d("Aborting asset load due to error loading a required asset");
                loadRequest.aborted = true;
                loadRequest.error = message.error;
                handler.sendMessage(handler.obtainMessage(4, loadRequest));
                return;
            } else {
                if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                    logger.d(String.format("Error loading optional asset -- continuing: %s", message.error));
                }
            }
        }
        // Completion is posted, not called directly, so it runs after messages already queued.
        // Example: three assets with one optional failure give counts 1, 2, 3, then completion
        // with a null error.
        if (loadRequest.loadedCount == loadRequest.assetCount) {
            handler.sendMessage(handler.obtainMessage(4, loadRequest));
        }
    }

    /**
     * A Native (OpenRTB) Asset
     */
    public static abstract class Asset {
        private final Link link;
        private final boolean required;

        Asset(boolean required, Link link) {
            this.required = required;
            this.link = link;
        }

        /**
         * Returns the link for this Asset. May be null.
         */
        public Link getLink() {
            return link;
        }

        /**
         * Loads the asset. Returns null on success, otherwise the error.
         */
        ErrorInfo load() {
            // Assets with nothing to fetch, such as title and data, load successfully at once.
            return null;
        }

        /**
         * Returns true if the asset has been loaded and is available.
         *
         * @return true if loaded
         */
        public boolean isLoaded() {
            return false;
        }

        /**
         * Returns true if the asset is required to be loaded.
         * If loading a required asset fails then the asset load is aborted.
         *
         * @return true if the asset is required.
         */
        public boolean isRequired() {
            return required;
        }
    }

    public static class TitleAsset extends Asset {

        /**
         * The asset text.
         */
        private final String text;

        TitleAsset(boolean required, Link link, String text) {
            super(required, link);
            this.text = text;
        }

        /**
         * Returns the title text.
         *
         * @return title text
         */
        public String getText() {
            return text;
        }

        @Override
        public boolean isLoaded() {
            return text != null;
        }
    }

    /**
     * An asset representing a remote image.
     */
    public static class ImageAsset extends Asset {

        private final String url;
        private final Integer width;
        private final Integer height;

        private Bitmap bitmap;

        ImageAsset(boolean required, Link link, String url, Integer width, Integer height) {
            super(required, link);

            this.url = url;
            this.width = width;
            this.height = height;
        }

        @Override
        ErrorInfo load() {
            HttpUtils.Response response = HttpUtils.getBitmapFromGetRequest(url);
            // Only status 200 counts as success; any other code fails with ERROR_LOADING_ASSET.
            if (response.code == 200) {
                bitmap = response.bitmap;
            } else {
                return new ErrorInfo(OpenRTBNativeController.class.getName(), String.format("Failed to load bitmap at url '%s' with response code %d",
                        url, response.code), ERROR_LOADING_ASSET);
            }
            return null;
        }

        /**
         * Returns the bitmap, null if not loaded.
         */
        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * The height of the image. Null if not specified by the server.
         */
        public Integer getHeight() {
            return height;
        }

        /**
         * The width of the image, null if not specified by the server.
         */
        public Integer getWidth() {
            return width;
        }

        @Override
        public boolean isLoaded() {
            return bitmap != null;
        }
    }

    public static class DataAsset extends Asset {

        /**
         * The asset label.
         */
        private final String label;

        /**
         * The asset value.
         */
        private final String value;

        DataAsset(boolean required, Link link, String value, String label) {
            super(required, link);

            this.value = value;
            this.label = label;
        }

        /**
         * Returns the label text or null
         *
         * @return label text or null
         */
        public String getLabel() {
            return label;
        }

        /**
         * Returns the asset value.
         *
         * @return asset value
         */
        public String getValue() {
            return value;
        }

        @Override
        public boolean isLoaded() {
            return value != null;
        }
    }

    /**
     * Represents an OpenRTB link, providing click trackers, url, and fallback url.
     */
    public static class Link {
        private final String url;
        private final List<String> clickTrackerUrls;
        private final String fallbackUrl;

        Link(String url, List<String> clickTrackerUrls, String fallbackUrl) {
            this.url = url;
            this.clickTrackerUrls = clickTrackerUrls;
            this.fallbackUrl = fallbackUrl;
        }

        /**
         * Returns the list of click tracker urls.
         *
         * @return may be null
         */
        public List<String> getClickTrackerUrls() {
            return clickTrackerUrls;
        }

        /**
         * Returns the link fallback url if available.
         *
         * @return May be null.
         */
        public String getFallback() {
            return fallbackUrl;
        }

        /**
         * Returns the link url.
         *
         * @return the link url
         */
        public String getUrl() {
            return url;
        }
    }

    static class NativeObject {
        List<String> impressionTrackers;
        Link link;
        String jsTracker;
        Map<Integer, Asset> assets;

        static Map<Integer, Asset> parseAssets(JSONArray jsonAssetArray, Link link) throws JSONException {
            // Concurrent map because assets are read from the caller's thread through getAsset and
            // iterated on the handler thread.
            Map<Integer, Asset> assets = new ConcurrentHashMap<>();
            for (int i = 0; i < jsonAssetArray.length(); i++) {
                JSONObject jsonAsset = jsonAssetArray.getJSONObject(i);
                // A duplicate id replaces the earlier asset with that id.
                int id = jsonAsset.getInt("id");
                // A missing "required" gives 0, so the asset is optional.
                boolean required = jsonAsset.optInt("required") > 0;
                // Link is optional
                Link assetLink = link;
                if (jsonAsset.has("link")) {
                    JSONObject jsonLink = jsonAsset.getJSONObject("link");
                    // An asset link without its own "clicktrackers" inherits the click trackers of
                    // the native link.
                    assetLink = parseLinkWithTrackers(jsonLink, link.clickTrackerUrls);
                }
                Asset asset;
                // An asset with none of "title", "img" or "data" is skipped rather than failing
                // the parse.
                if (jsonAsset.has("title")) {
                    JSONObject jsonTitle = jsonAsset.getJSONObject("title");
                    String text = jsonTitle.getString("text");
                    asset = new TitleAsset(required, assetLink, text);
                    assets.put(id, asset);
                } else if (jsonAsset.has("img")) {
                    JSONObject jsonImg = jsonAsset.getJSONObject("img");
                    String url = jsonImg.getString("url");
                    // Width and height stay null when the server leaves them out, so a real 0 can
                    // be told from "not given".
                    Integer w = (jsonImg.has("w") ? jsonImg.getInt("w") : null);
                    Integer h = (jsonImg.has("h") ? jsonImg.getInt("h") : null);
                    asset = new ImageAsset(required, assetLink, url, w, h);
                    assets.put(id, asset);
                } else if (jsonAsset.has("data")) {
                    JSONObject jsonData = jsonAsset.getJSONObject("data");
                    String value = jsonData.getString("value");
                    String label = jsonData.optString("label", null);
                    asset = new DataAsset(required, assetLink, value, label);
                    assets.put(id, asset);
                }
            }
            return assets;
        }

        static Link parseLink(JSONObject jsonLink) throws JSONException {
            return parseLinkWithTrackers(jsonLink, null);
        }

        static Link parseLinkWithTrackers(JSONObject jsonLink, List<String> trackerUrls) throws JSONException {
            String url = jsonLink.getString("url");
            JSONArray jsonTrackers = jsonLink.optJSONArray("clicktrackers");
            List<String> clickTrackerUrls = trackerUrls; // Use the given trackers unless the link has its own
            if (jsonTrackers != null) {
                clickTrackerUrls = new CopyOnWriteArrayList<String>(toStringArray(jsonTrackers));
            }
            String fallbackUrl = jsonLink.optString("fallback", null);
            return new Link(url, clickTrackerUrls, fallbackUrl);
        }

        void parseContent(String contentJson) throws Exception {
            logger.d("Preparing content");

            JSONObject jsonContent = new JSONObject(contentJson);
            JSONObject jsonNative = jsonContent.getJSONObject("native");
            // The version is read but not used in parsing; the checks for link and assets below
            // apply to every version.
            jsonNative.optString("ver", "1.1");
            JSONObject jsonLink = jsonNative.getJSONObject("link");
            link = parseLink(jsonLink);
            JSONArray jsonAssets = jsonNative.getJSONArray("assets");
            assets = parseAssets(jsonAssets, link);
            // Content whose assets were all skipped is rejected, because a load of zero assets
            // would never report completion.
            if (assets.size() == 0) {
                throw new Exception("Content does not contain any valid assets");
            }
            // Impression trackers are optional
            JSONArray jsonImpTrackers = jsonNative.optJSONArray("imptrackers");
            if (jsonImpTrackers != null) {
                impressionTrackers = new CopyOnWriteArrayList<String>(toStringArray(jsonImpTrackers));
            }
            jsTracker = jsonNative.optString("jstracker", null);
        }
    }

}
