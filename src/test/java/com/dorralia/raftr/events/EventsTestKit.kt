package com.dorralia.raftr.events

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.texts
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.waitFor
import com.google.gson.JsonObject
import com.squareup.otto.Bus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

private val opened = mutableListOf<ActivityController<out Activity>>()

/** The stored session of a Go Club member ("nia", "leo", ...), then the app's start: SplashActivity (with [intent]) opens MainActivity. */
fun openAs(server: TestBackend, name: String, intent: Intent? = null): MainActivity {
    for (field in listOf("handlersByType", "producersByType")) {
        (Bus::class.java.getDeclaredField(field).apply { isAccessible = true }.get(BusProvider.getInstance()) as MutableMap<*, *>).clear()
    }
    server.storeSession("$name@northfield.example", "$name-pass-14")
    val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    return startNext(splash, MainActivity::class.java)
}

/** Starts the activity that [from] asked for last (waiting for it to ask), as the system would. */
fun <T : Activity> startNext(from: Activity, type: Class<T>): T {
    waitFor { shadowOf(from).peekNextStartedActivity() != null }
    val next = shadowOf(from).nextStartedActivity
    check(next?.component?.className == type.name) { "expected ${type.name}, got ${next?.component}" }
    return Robolectric.buildActivity(type, next).setup().also { opened += it }.get()
}

/** Closes what the tests opened, so that their screens leave the app's event bus. */
fun closeAll() {
    opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    opened.clear()
}

/** Picks the row showing [text] of a list view in [activity], as a user taps it. */
fun pickRow(activity: Activity, text: String) {
    val list = views(activity.window.decorView).filterIsInstance<ListView>().first()
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
    list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, list.adapter.getItemId(position))
    ShadowLooper.idleMainLooper()
}

/** The first view of [type] in the latest open dialog, else in [activity]. */
fun <T : View> shownView(activity: Activity, type: Class<T>): T =
    (ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().mapNotNull { it.window?.decorView } + activity.window.decorView)
        .flatMap { views(it) }.filterIsInstance(type).first { it.isShown }

fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** Opens the Events tab and the event titled [title] there. */
fun openEvent(main: MainActivity, title: String) {
    main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
    assertShown(main, title)
    tap(main, title)
    assertShown(main, main.getString(R.string.export_to_calendar))
}

/** The view [id] (the options button by default) of the [nth] card titled [title] in the events list, scrolled to. */
fun cardView(main: MainActivity, title: String, nth: Int = 0, id: Int = R.id.options_button): View {
    val list = main.findViewById<RecyclerView>(R.id.events_recycler)
    var found = 0
    for (position in 0 until list.adapter!!.itemCount) {
        list.scrollToPosition(position)
        ShadowLooper.idleMainLooper()
        val card = list.findViewHolderForAdapterPosition(position)?.itemView ?: continue
        if (title in texts(card) && found++ == nth) return card.findViewById(id)
    }
    error("no card $nth titled $title")
}

/** The post of the store titled [title] (the last one, where a series repeats it). */
fun TestBackend.post(title: String): JsonObject =
    backend.store().all("posts").map { it.asJsonObject }.last { it["title"]?.asString == title }

/** The check-ins the store holds for [eventPk], by user pk. */
fun TestBackend.checkIns(eventPk: Int): Map<Int, JsonObject> =
    backend.store().all("checkins").map { it.asJsonObject }.filter { it["event_id"].asInt == eventPk }.associateBy { it["user_id"].asInt }
