package com.dorralia.raftr.feeds

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.main.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

private val opened = mutableListOf<ActivityController<MainActivity>>()

/** Ada's stored session, then the app's start: SplashActivity (launched with [intent]) opens MainActivity. */
fun openMain(server: TestBackend, intent: Intent? = null): MainActivity {
    server.storeSession("ada@northfield.example", "ada-pass-1")
    val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    val next = shadowOf(splash).nextStartedActivity
    check(next?.component?.className == MainActivity::class.java.name) { "expected MainActivity, got ${next?.component}" }
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().also { opened += it }.get()
}

/** Closes what [openMain] opened, so that its screens leave the app's event bus. */
fun closeMain() {
    opened.forEach { it.pause().stop().destroy() }
    opened.clear()
}

/** Lets time pass on the main looper (delayed posts run) until [done] holds, for at most [seconds]. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** Waits until [main] shows [text]. */
fun waitShown(main: Activity, text: String, seconds: Int = 10) = waitUntil(seconds) { allTexts(main).any { text in it } }

/** Fails unless [main] comes to show [text]; the message lists what it shows. */
fun assertShown(main: Activity, text: String) = check(waitShown(main, text)) { "\"$text\" not shown: ${allTexts(main)}" }

/** Lets [seconds] pass for the backend's answers to arrive and the main looper to run them. */
fun letTimePass(seconds: Int = 1) {
    repeat(seconds * 20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** What the user sees in [main] and in an open dialog, lists scrolled through. */
fun allTexts(main: Activity): List<String> {
    return (listOf(main.window.decorView) + dialogs()).flatMap { root ->
        texts(root) + recyclers(root).flatMap { listTexts(it) }
    }.distinct()
}

/** The roots of the dialogs showing, the latest first. */
private fun dialogs(): List<View> = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().mapNotNull { it.window?.decorView }

/** The texts of a list's rows, top to bottom, scrolled through as a user would. */
fun listTexts(rv: RecyclerView): List<String> {
    var steps = 0
    while ((rv.canScrollVertically(-1) || rv.canScrollHorizontally(-1)) && steps++ < 100) rv.scrollBy(-rv.width, -rv.height)
    val seen = texts(rv).toMutableList()
    while ((rv.canScrollVertically(1) || rv.canScrollHorizontally(1)) && steps++ < 200) {
        rv.scrollBy(rv.width / 2, rv.height / 2)
        seen += texts(rv)
    }
    return seen.distinct()
}

private fun recyclers(view: View): List<RecyclerView> = when {
    !view.isShown -> emptyList()
    view is RecyclerView -> listOf(view) + (0 until view.childCount).flatMap { recyclers(view.getChildAt(it)) }
    view is ViewGroup -> (0 until view.childCount).flatMap { recyclers(view.getChildAt(it)) }
    else -> emptyList()
}

/** The texts shown in [view] as it is now. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

/**
 * Taps the view showing [text] (in an open dialog first, else in [main], or [within] a view),
 * scrolling lists to it, as a user would.
 */
fun tap(main: Activity, text: String, within: View? = null) {
    fun roots() = if (within != null) listOf(within) else dialogs() + main.window.decorView
    fun found() = roots().firstNotNullOfOrNull { find(it, text) }
        ?: roots().flatMap { recyclers(it) }.firstNotNullOfOrNull { rv -> scrollTo(rv, text) }
    waitUntil { found() != null }
    val view = found() ?: error("nothing shows \"$text\": ${allTexts(main)}")
    var target: View = view
    while (!target.isClickable && target.parent is View) target = target.parent as View
    target.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

private fun scrollTo(rv: RecyclerView, text: String): View? {
    var steps = 0
    while ((rv.canScrollVertically(-1) || rv.canScrollHorizontally(-1)) && steps++ < 100) rv.scrollBy(-rv.width, -rv.height)
    find(rv, text)?.let { return it }
    while ((rv.canScrollVertically(1) || rv.canScrollHorizontally(1)) && steps++ < 200) {
        rv.scrollBy(rv.width / 2, rv.height / 2)
        find(rv, text)?.let { return it }
    }
    return null
}

private fun find(view: View, text: String): View? = when {
    !view.isShown -> null
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
}
