package com.dorralia.raftr.posts

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.visibleTexts
import com.dorralia.raftr.feeds.waitUntil
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The user's stored session, through the splash (with a push's [extras]) to MainActivity. */
fun TestBackend.openMain(name: String, password: String, extras: Intent.() -> Unit = {}): MainActivity {
    storeSession("$name@northfield.example", password)
    val intent = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java).apply(extras)
    return follow(Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get(), MainActivity::class.java)
}

/** Opens post [pk] as a push notification of it does, and waits for [shows]. */
fun TestBackend.openPost(name: String, password: String, pk: Int, shows: String): MainActivity {
    val main = openMain(name, password) { putExtra("notification_post", pk.toString()) }
    waitUntil { shows in visibleTexts(main) }
    return main
}

/** The rows of a table as the backend holds them now. */
fun TestBackend.rows(table: String): List<JsonObject> = backend.store().all(table).map { it.asJsonObject }

fun TestBackend.row(table: String, pk: Int): JsonObject? = rows(table).firstOrNull { it["pk"].asInt == pk }

fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** Every view of the activity's window and of the dialogs and sheets it shows. */
fun allViews(activity: Activity): List<View> = views(activity.window.decorView) +
    fragments((activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()).filterIsInstance<DialogFragment>()
        .flatMap { sheet -> sheet.dialog?.window?.decorView?.let(::views).orEmpty() }

private fun fragments(list: List<androidx.fragment.app.Fragment>): List<androidx.fragment.app.Fragment> =
    list + list.flatMap { if (it.isAdded) fragments(it.childFragmentManager.fragments) else emptyList() }

/** Clicks the shown text [text], or the nearest of its parents that takes clicks. */
fun click(activity: Activity, text: String) {
    val view = allViews(activity).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }
        ?: error("no \"$text\" in ${allViews(activity).filterIsInstance<TextView>().filter { it.isShown }.map { it.text }}")
    val chain = generateSequence(view) { it.parent as? View }.toList()
    val list = chain.firstOrNull { it is android.widget.AdapterView<*> } as? android.widget.AdapterView<*>
    if (list != null) {
        val row = chain[chain.indexOf(list) - 1]
        val position = list.getPositionForView(row)
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
    } else {
        chain.first { it.hasOnClickListeners() }.performClick()
    }
    waitUntil(1) { false }
}

/** Clicks the shown text [text] within [root]. */
fun click(root: View, text: String) {
    views(root).first { it is TextView && it.text.toString() == text && it.isShown }.performClick()
    waitUntil(1) { false }
}

fun click(activity: Activity, id: Int) {
    val view = allViews(activity).firstOrNull { it.id == id && it.isShown } ?: error("no view ${activity.resources.getResourceEntryName(id)}")
    view.performClick()
    waitUntil(1) { false }
}

/** The texts of the activity and of its dialogs and sheets. */
fun shownTexts(activity: Activity): List<String> =
    allViews(activity).filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }

/** Hands [data] back to [activity] as the result of the last activity it started. */
fun handResult(activity: Activity, data: Intent?, resultCode: Int = Activity.RESULT_OK) {
    val started = shadowOf(activity).nextStartedActivityForResult ?: error("nothing was started for a result")
    shadowOf(activity).receiveResult(started.intent, resultCode, data)
    waitUntil(1) { false }
}


/** The dialog shown last, or null. */
fun latestDialog(): android.app.Dialog? = org.robolectric.shadows.ShadowDialog.getLatestDialog()

/** The texts of the dialog shown last. */
fun dialogTexts(): List<String> = latestDialog()?.takeIf { it.isShowing }?.let(::shownTexts).orEmpty()

fun shownTexts(dialog: android.app.Dialog): List<String> =
    views(dialog.window!!.decorView).filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }

/** Clicks the item [text] of a dialog's list. */
fun chooseItem(dialog: android.app.AlertDialog, text: String) {
    val list = dialog.listView
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
    list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    waitUntil(1) { false }
}

/** Opens the options of the feed card that shows [title], as its "…" button does. */
fun openCardOptions(main: Activity, title: String, list: Int = com.dorralia.raftr.R.id.feed_recycler) {
    views(feedCard(main, title, list)).first { it.id == com.dorralia.raftr.R.id.options_button && it.isShown }.performClick()
    waitUntil(1) { false }
}

/** The card of the feed that shows [title], scrolled to. */
fun feedCard(main: Activity, title: String, listId: Int = com.dorralia.raftr.R.id.feed_recycler): View {
    waitUntil { main.findViewById<View>(listId) != null }
    val list = main.findViewById<androidx.recyclerview.widget.RecyclerView>(listId)
    list.scrollToPosition(0)
    waitUntil { cardOf(list, title) != null || false.also { list.scrollBy(0, list.height / 2) } }
    return cardOf(list, title) ?: error("no card \"$title\" in ${shownTexts(main)}")
}

private fun cardOf(list: androidx.recyclerview.widget.RecyclerView, title: String): View? =
    (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row -> views(row).any { it is TextView && it.text.toString() == title && it.isShown } }
