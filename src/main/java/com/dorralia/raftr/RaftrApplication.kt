/*
 * Sets up app-wide state at start. onCreate first stores the instance and a new RaftrComponent in
 * the companion, and only then starts Koin. It also counts started activities to tell whether the
 * app is visible. The companion's JvmName getters and JvmStatic functions give Java callers static
 * access to the instance and the component.
 */
package com.dorralia.raftr

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dorralia.raftr.common.extensions.startKoin
import com.dorralia.raftr.injection.RaftrComponent

/**
 * The app's Application: starts Koin with the app's modules, creates the component that fills the
 * injected fields of the older base classes, and tracks whether any activity is in the foreground.
 */
class RaftrApplication : Application() {

    /**
     * Counts activities between onActivityStarted and onActivityStopped. When going from A to B, B
     * starts before A stops, so the count goes 1→2→1 and isForeground stays true through the
     * switch.
     */
    private var startedActivities = 0

    val isForeground: Boolean
        get() = startedActivities > 0

    override fun onCreate() {
        super.onCreate()
        // This comes first in onCreate because reading the lateinit property before it is set
        // throws.
        raftrApplication = this
        raftrComponent = RaftrComponent()
        startKoin()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { startedActivities++ }
            override fun onActivityStopped(activity: Activity) { startedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        @get:JvmName("application")
        lateinit var raftrApplication: RaftrApplication

        @get:JvmName("component")
        var raftrComponent: RaftrComponent? = null

        @JvmStatic
        fun getRaftrApplication(): RaftrApplication = raftrApplication

        @JvmStatic
        fun getRaftrComponent(): RaftrComponent? = raftrComponent
    }
}
