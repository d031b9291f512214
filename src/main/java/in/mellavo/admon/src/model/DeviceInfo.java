package in.mellavo.admon.src.model;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/**
 * Device facts for tracking and memory rules. Each method answers a neutral value (0 or false)
 * when there is no activity yet.
 */
public class DeviceInfo {

    private static ActivityManager.MemoryInfo getMemoryInfo(Activity activity) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (activity != null) {
            ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        }
        return memoryInfo;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    // Available memory in MB.
    public static long getAvailableMemory(Activity activity) {
        return getMemoryInfo(activity).availMem / 1048576L;
    }

    public static boolean isLowMemory(Activity activity) {
        return getMemoryInfo(activity).lowMemory;
    }

    // Tablets have a smallest screen width of at least 600 dp.
    public static boolean isTablet(Activity activity) {
        return activity != null && activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // Music stream volume as a percentage of its maximum, 0 to 100.
    public static int getDeviceVolumePercentage(Activity activity) {
        if (activity == null) return 0;
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return maxVolume == 0 ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume;
    }
}
