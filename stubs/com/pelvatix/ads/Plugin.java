/*
 * Stand-in for the pelvatix ads SDK core's plug-in base. register(plugin) does what the SDK does with
 * a plug-in: c() prepares it (a plug-in registers its adapters there through d(...)), and a prepared
 * plug-in is enabled with a(); b() would disable it, which nothing here does. createAdapter hands an
 * ad content to the first adapter registered for that ad type whose filter accepts it.
 */
package com.pelvatix.ads;

import android.content.Context;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Plugin {
    private static final Logger logger = Logger.getInstance(Plugin.class);
    private static final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final String id;

    protected Plugin(Context context, String id, String name, String version, String author, URI infoUri,
                     URL infoUrl, int minApiLevel) {
        this.id = id;
    }

    /** Prepares the plug-in; false when it can't be used. */
    protected abstract boolean c();

    /** The plug-in is enabled. */
    protected abstract void a();

    /** The plug-in is disabled. */
    protected abstract void b();

    /** Registers an adapter class for an ad type, for the ad contents the filter accepts. */
    protected void d(Class<?> adType, Class<?> adapterClass, ContentFilter contentFilter) {
        registrations.add(new Registration(adType, adapterClass, contentFilter));
    }

    /** Prepares and enables the plug-in; false when it could not be prepared. */
    public static boolean register(Plugin plugin) {
        if (!plugin.c()) {
            logger.w("Plug-in " + plugin.id + " could not be prepared");
            return false;
        }
        plugin.a();
        logger.d("Registered plug-in " + plugin.id);
        return true;
    }

    /** A new adapter of the first class registered for the ad type that accepts the content; null if none does. */
    public static Object createAdapter(Class<?> adType, AdContent adContent) {
        for (Registration registration : registrations) {
            if (registration.adType == adType && registration.contentFilter.accepts(adContent)) {
                try {
                    return registration.adapterClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    logger.e("Unable to create adapter " + registration.adapterClass.getName(), e);
                }
            }
        }
        return null;
    }

    private static class Registration {
        final Class<?> adType;
        final Class<?> adapterClass;
        final ContentFilter contentFilter;

        Registration(Class<?> adType, Class<?> adapterClass, ContentFilter contentFilter) {
            this.adType = adType;
            this.adapterClass = adapterClass;
            this.contentFilter = contentFilter;
        }
    }
}
