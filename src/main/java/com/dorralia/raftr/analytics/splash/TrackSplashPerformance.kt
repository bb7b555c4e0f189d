package com.dorralia.raftr.analytics.splash

import android.os.SystemClock
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track

/**
 * Times the permission step of the splash screen: from [startPermissionsTrace] to
 * [stopPermissionsTrace], with whether the permissions were granted, recorded as one event.
 */
object TrackSplashPerformance {

    private var startedAt: Long? = null
    private var granted: Boolean? = null

    @JvmStatic
    fun startPermissionsTrace() {
        startedAt = SystemClock.elapsedRealtime()
        granted = null
    }

    @JvmStatic
    fun addPermissionsMetric(isGranted: Boolean) {
        granted = isGranted
    }

    /** Records the step; nothing happens when no trace was started. */
    @JvmStatic
    fun stopPermissionsTrace() {
        val start = startedAt ?: return
        startedAt = null
        Analytics.with(null).track(Track("Splash Permissions Trace").apply {
            addProperties("durationMs", SystemClock.elapsedRealtime() - start)
            addProperties("permissionsGranted", granted)
        })
    }
}
