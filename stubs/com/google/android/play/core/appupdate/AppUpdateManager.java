/*
 * Stand-in for Play Core's AppUpdateManager. There is no store here: the version code that the store
 * offers comes from the system property "crossy.store.versionCode" (unset: none offered), and an
 * update is available when it is above the installed version code. startUpdateFlowForResult starts
 * the flow the app asked for: the immediate one opens the store page of this app for the request
 * code given, in place of the store's full-screen update; the flexible one downloads in the
 * background, and each registered listener hears DOWNLOADING, then DOWNLOADED, on the main thread.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private final Context context;
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private int installStatus = InstallStatus.UNKNOWN;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        try {
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            int offered = Integer.getInteger("crossy.store.versionCode", installed);
            int availability = offered > installed ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
            return Tasks.forResult(new AppUpdateInfo(availability, installStatus, offered));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    /** Returns false, and starts nothing, when the update type is not allowed. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode) {
        if (!info.isUpdateTypeAllowed(updateType)) {
            return false;
        }
        if (updateType == AppUpdateType.IMMEDIATE) {
            Uri page = Uri.parse("market://details?id=" + activity.getPackageName());
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, page), requestCode);
        } else {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> report(InstallStatus.DOWNLOADING));
            main.post(() -> report(InstallStatus.DOWNLOADED));
        }
        return true;
    }

    private void report(int status) {
        installStatus = status;
        for (InstallStateUpdatedListener listener : listeners) {
            listener.onStateUpdate(new InstallState(status));
        }
    }

    public Task<Void> completeUpdate() {
        return Tasks.forResult(null);
    }
}
