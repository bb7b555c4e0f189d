package com.dorralia.raftr.rafts

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import com.dorralia.raftr.common.permissions.Permissions
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.visibleTexts
import com.dorralia.raftr.waitFor
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

internal val started = mutableListOf<ActivityController<MainActivity>>()

/** Starts the app with a stored session and [extras] on its intent, as a push or a link opens it. */
fun TestBackend.startApp(email: String, password: String, extras: Intent.() -> Unit = {}): MainActivity {
    storeSession(email, password)
    // Screens earlier tests left running end before the app starts again.
    // A screen that a failed test left half-way is let go all the same, so the next test starts clean.
    started.toList().also { started.clear() }.forEach { runCatching { it.pause().stop().destroy() } }
    val start = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java).apply(extras)
    val splash = Robolectric.buildActivity(SplashActivity::class.java, start).setup().get()
    val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).also { started += it }.setup().get()
    // The unread alert messages open over the screen at start; the user closes them.
    waitFor(5) { shownDialog("alert message") != null }
    shownDialog("alert message")?.cancel()
    settle()
    return main
}

/** Starts the app as a push about raft [raftPk] opens it, on that raft's front page. */
fun TestBackend.openRaft(email: String, password: String, raftPk: Int): MainActivity =
    startApp(email, password) { putExtra("notification_raft", "$raftPk") }.also { main -> main.shows("Highlights") }

/** Lets what a tap started (requests, screens) come to rest. */
fun settle() = waitFor(1) { false }

/** Waits until [text] shows (a part of a visible text, on the screen or a dialog over it) and asserts it. */
fun Activity.shows(text: String, seconds: Int = 10) {
    val all = { visibleTexts(this) + dialogTexts() }
    waitFor(seconds) { all().any { text in it } }
    assertTrue("'$text' not in ${all()}", all().any { text in it })
}

/** Taps the shown view whose text is [text] (or the view holding it) in [root], else in the activity or its dialog. */
fun Activity.tap(text: String, root: View? = null) {
    waitFor { find(root ?: top(), text) != null }
    val view = find(root ?: top(), text) ?: error("no '$text' in ${visibleTexts(this)} / ${dialogTexts()}")
    var target: View = view
    while (!target.isClickable && target.parent is View && target.parent !is AdapterView<*>) target = target.parent as View
    check(target.isEnabled) { "'$text' is disabled" }
    val list = target.parent as? AdapterView<*>
    if (list != null && !target.isClickable) list.performItemClick(target, list.getPositionForView(target), 0) else target.performClick()
    settle()
}

/** Taps the view [id] in the list row that shows [text], as a row's options button. */
fun Activity.tapInRow(text: String, id: Int) {
    waitFor { find(window.decorView, text) != null }
    var row: View = find(window.decorView, text) ?: error("no '$text' in ${visibleTexts(this)}")
    while (row.parent !is RecyclerView) row = row.parent as View
    row.findViewById<View>(id).performClick()
    settle()
}

/** Types [text] into the first shown text field of the window on top, as the user does. */
fun Activity.type(text: String) {
    fun field(view: View): EditText? = when {
        !view.isShown -> null
        view is EditText -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { field(view.getChildAt(it)) }
        else -> null
    }
    waitFor { field(top()) != null }
    field(top())!!.setText(text)
}

/** The window on top: the latest dialog that shows texts, else the activity. */
private fun Activity.top(): View = shownDialog("")?.window?.decorView ?: window.decorView

/** The latest dialog that shows, with a text holding [text]. */
fun shownDialog(text: String): Dialog? =
    ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && texts(it.window!!.decorView).any { t -> text in t } }

private fun find(view: View, text: String): View? = when {
    !view.isShown -> null
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
}

/** The texts of the dialog on top. */
fun dialogTexts(): List<String> = shownDialog("")?.let { texts(it.window!!.decorView) }.orEmpty()

/** The texts shown in [fragment]'s view. */
fun textsOf(fragment: Fragment?): List<String> = fragment?.view?.let(::texts).orEmpty()

private fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

/**
 * Takes a photo for the sheet on top: the camera app (a shadow here) writes a picture where the
 * app asked, and the cropper hands the picture back as CropPhotoView.finishCrop does (uCrop crops
 * natively, which the JVM can't).
 */
fun takePhoto(main: Activity, option: String = "Take a new photo") {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Permissions.cameraPermissions)
    main.tap(option)
    val camera = shadowOf(main).nextStartedActivityForResult
    val dir = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: main.cacheDir
    val photo = dir.listFiles()!!.filter { it.name.startsWith("JPEG_") }.maxBy { it.lastModified() }
    photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null)
    settle()
    val crop = shadowOf(main).nextStartedActivityForResult
    shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, Intent(null, Uri.fromFile(photo)).putExtra("media_uri", Uri.fromFile(photo)))
    settle()
}

/** The fragment of type [T] that the main screen shows now. */
inline fun <reified T : Fragment> FragmentActivity.current(): T? =
    supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments?.firstOrNull { it is T } as T?

/** The page of type [T] in the tabs of the raft front page shown now. */
inline fun <reified T : Fragment> FragmentActivity.pageOf(): T? =
    current<RaftFrontPageFragment>()?.childFragmentManager?.fragments?.firstOrNull { it is T } as T?

/** The raft row as the backend holds it. */
fun TestBackend.raft(pk: Int): JsonObject =
    backend.store().all("rafts").map { it.asJsonObject }.first { it["pk"].asInt == pk }
