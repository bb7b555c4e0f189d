package com.dorralia.raftr.chat

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.feeds.waitUntil
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Starts the app as Ada (or [as], a seed user's first name), with the extras a push hands the splash ("notification_message_room" and the like). */
fun TestBackend.openApp(vararg extras: Pair<String, String>, `as`: String = "ada"): MainActivity {
    storeSession("$`as`@northfield.example", "$`as`-pass-${mapOf("ada" to 1, "ben" to 2, "cleo" to 3, "gus" to 6, "dara" to 13010)[`as`]}")
    val intent = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    return follow(Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get(), MainActivity::class.java)
}

/** The texts shown in every window: the activity and the sheets and dialogs over it. */
fun shownTexts(): List<String> = windowRoots().flatMap { root ->
    val texts = mutableListOf<String>()
    fun walk(v: View) {
        if (!v.isShown) return
        if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        else if (v is TextView && v.text.isNotBlank()) texts += v.text.toString()
    }
    walk(root)
    texts
}

/** Waits until [text] shows (a part of a shown text), then asserts it. */
fun waitToSee(text: String) {
    waitUntil { shownTexts().any { text in it } }
    assertTrue("$text not in ${shownTexts()}", shownTexts().any { text in it })
}

/** The shown view whose text is [text], in the activity or its open sheets and dialogs. */
fun viewWithText(text: String): View =
    windowRoots().firstNotNullOfOrNull { find(it) { v -> v is TextView && v.isShown && v.text.toString() == text } }
        ?: error("no view shows \"$text\" in ${shownTexts()}")

/** Every shown view whose text is [text], the newest windows first. */
fun viewsWithText(text: String): List<View> {
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    return windowRoots().flatMap(::all).filter { it is TextView && it.isShown && it.text.toString() == text }
}

/** Taps the view showing [text], or the row around it that takes the tap. */
fun tap(text: String) {
    var view: View = viewWithText(text)
    while (!view.hasOnClickListeners() && !view.isClickable && view.parent is View) view = view.parent as View
    view.performClick()
}

/** Types [text] into the chat's input and sends it. */
fun sendChatText(text: String) {
    windowRoots().firstNotNullOf { find(it) { v -> v.id == R.id.message_input && v.isShown } }.let { (it as EditText).setText(text) }
    windowRoots().firstNotNullOf { find(it) { v -> v.id == R.id.chat_send_message_button && v.isShown } }.performClick()
}

/** The rows of a backend table, as objects. */
fun TestBackend.rows(table: String): List<JsonObject> = backend.store().all(table).map { it.asJsonObject }

private fun windowRoots(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).reversed()
}

private fun find(view: View, match: (View) -> Boolean): View? {
    if (match(view)) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
    return null
}
