/*
 * Holds one Activity in a process-wide object. getContext returns null until setPlatformActivity
 * is called, and each later call replaces the stored activity.
 */
package `in`.mellavo.admon

import android.app.Activity

object AndroidData {
    /**
        Platform store the instance of the activity
     **/
    private var platformActivity: Activity? = null

    /**
        return the activity.
     **/
    val context: Activity? get() {
        return platformActivity
    }

    /**
        set the given platform instance in platformActivity
     **/
    fun setPlatformActivity(act: Activity) {
        platformActivity = act
    }
}
