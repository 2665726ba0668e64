/*
 * Registers BzOrientationGate at startup so the resumed activity is tracked.
 */
package com.jalmetia.www

import android.app.Application

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(BzOrientationGate)
    }
}
