/*
 * Tracks the resumed activity for the uni-app plug-ins, which have no activity of their own. The
 * Application registers it for activity lifecycle callbacks; the activity is held weakly.
 */
package com.jalmetia.www

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

object BzOrientationGate : Application.ActivityLifecycleCallbacks {
    private var resumed: WeakReference<Activity>? = null

    fun currentActivity(): Activity? = resumed?.get()

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
