package com.dorralia.raftr

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.dorralia.raftr.getStarted.GetStartedRepository
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.stubs.backend.Backend
import com.dorralia.raftr.utils.BusProvider
import com.squareup.otto.Bus
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The stand-in backend on a free port, with the app's backend setting pointed at it. */
class TestBackend : ExternalResource() {
    lateinit var backend: Backend

    override fun before() {
        backend = Backend.start(0)
        System.setProperty("raftr.backend", backend.url())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun after() {
        // The screens a test left open stay subscribed to the app's one bus; the next test starts without them.
        for (name in listOf("handlersByType", "producersByType")) {
            (Bus::class.java.getDeclaredField(name).apply { isAccessible = true }.get(BusProvider.getInstance()) as MutableMap<*, *>).clear()
        }
        // FileProvider keeps the file roots of the first test's app; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        stopKoin()
        System.clearProperty("raftr.backend")
        backend.stop()
    }

    /** Logs in through the app's own repository and stores the session as the app does. */
    fun storeSession(email: String, password: String) = runBlocking {
        val repository = GlobalContext.get().get<GetStartedRepository>()
        repository.logIn(email, password)
        GlobalContext.get().get<RaftrData>().ownProfile = repository.fetchProfile()
    }
}

/** Idles the main looper until [done] holds, for at most [seconds]. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    ShadowLooper.idleMainLooper()
}

/**
 * Turns the device while [activity] shows the sheet with [text] in one of its texts: the system
 * recreates the activity with its fragments, which must not crash; true when that sheet is closed
 * afterwards.
 */
fun rotateClosesTheSheet(activity: Activity, text: String): Boolean {
    fun sheetShows() = ShadowDialog.getShownDialogs().any { it.isShowing && texts(it.window!!.decorView).any { shown -> text in shown } }
    check(sheetShows()) { "no sheet shows \"$text\": ${ShadowDialog.getShownDialogs().filter { it.isShowing }.map { texts(it.window!!.decorView) }}" }
    activity.recreate()
    waitFor(2) { false }
    return !sheetShows()
}

/** The texts a user sees in [activity]. */
fun visibleTexts(activity: Activity): List<String> = texts(activity.window.decorView)

private fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

/** Starts the next activity that [from] asked for (waiting for it to ask), as the system would. */
fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    waitFor { shadowOf(from).peekNextStartedActivity() != null }
    val next = shadowOf(from).nextStartedActivity
    check(next?.component?.className == type.name) { "expected ${type.name}, got ${next?.component}" }
    return Robolectric.buildActivity(type, next).setup().get()
}
