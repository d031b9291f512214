package in.mellavo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import in.mellavo.pspn.XPromoIgniteHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Installs of sister games that XPromoIgniteHandler asks for, one task per package (the task id is
 * the package name), each reporting its state back through XPromoIgniteHandler.updateInstallState.
 * The DT Ignite service that installs silently on DT builds is not part of this build, so a task
 * goes through the package's store page: it is scheduled when the page opens, installed when the
 * system reports the package added, and failed when cancelled.
 */
public class PSDTXPromoInstalls {
    private static final Map<String, BroadcastReceiver> tasks = new HashMap<>();
    private static Context appContext;

    public static void attemptInstall(final String packageName) {
        Context context = PSUtil.getActivity();
        if (context == null || tasks.containsKey(packageName)) {
            return;
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent.getData() != null && packageName.equals(intent.getData().getSchemeSpecificPart())) {
                    endTask(packageName, XPromoIgniteHandler.PHASE_INSTALLED, 100);
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        appContext = context.getApplicationContext();
        appContext.registerReceiver(receiver, filter);
        tasks.put(packageName, receiver);

        XPromoIgniteHandler.updateInstallState(packageName, packageName, XPromoIgniteHandler.PHASE_SCHEDULED, XPromoIgniteHandler.PROGRESS_UNKNOWN);
        PSUtil.openUrl("market://details?id=" + packageName);
    }

    public static void cancelTask(String packageName) {
        endTask(packageName, XPromoIgniteHandler.PHASE_FAILED, XPromoIgniteHandler.PROGRESS_UNKNOWN);
    }

    private static void endTask(String packageName, int phase, int progress) {
        BroadcastReceiver receiver = tasks.remove(packageName);
        if (receiver == null) {
            return;
        }

        appContext.unregisterReceiver(receiver);
        XPromoIgniteHandler.updateInstallState(packageName, packageName, phase, progress);
    }
}
