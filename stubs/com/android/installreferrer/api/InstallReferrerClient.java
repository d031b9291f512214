/*
 * Stand-in for the Play Install Referrer library's client. It connects at once (the answer comes on the main
 * thread, as the library's does) and reads the referrer that the run gives in the system property
 * "crossy.referrer" (a query string such as "utm_source=x&utm_medium=y"); without one the install is organic
 * ("utm_source=google-play&utm_medium=organic"). The click time is not known (0); the install began when the package
 * was first installed.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    public interface InstallReferrerResponse {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 1;
        int FEATURE_NOT_SUPPORTED = 2;
    }

    private final Context context;
    private boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK));
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new RemoteException("Install Referrer service is not connected");
        }
        String given = System.getProperty("crossy.referrer");
        long installBegin;
        try {
            installBegin = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RemoteException(e.toString());
        }
        return new ReferrerDetails(given == null ? "utm_source=google-play&utm_medium=organic" : given, 0, installBegin);
    }

    public void endConnection() {
        connected = false;
    }
}
