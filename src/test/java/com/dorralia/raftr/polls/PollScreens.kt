package com.dorralia.raftr.polls

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.CreateMessageActivity
import com.dorralia.raftr.events.pickRow
import com.dorralia.raftr.events.startNext
import com.dorralia.raftr.rafts.shows
import com.dorralia.raftr.rafts.tap
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.feeds.texts
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.main.ui.MainActivity
import org.robolectric.Shadows.shadowOf

/** Ada's start on the Posts tab, which shows the polls and lists of her rafts. */
fun postsTab(server: TestBackend): MainActivity = openMain(server).also { main ->
    main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
    assertShown(main, "Next tournament format?")
}

fun MainActivity.currentDestination() =
    (supportFragmentManager.findFragmentById(R.id.nav_host_home) as NavHostFragment).navController.currentDestination?.id

/** The feed's row that shows [title], scrolled to. */
fun MainActivity.row(title: String): View? {
    val feed = findViewById<RecyclerView>(R.id.feed_recycler)
    for (position in 0 until (feed.adapter?.itemCount ?: 0)) {
        feed.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        val row = feed.findViewHolderForAdapterPosition(position)?.itemView
        if (row != null && title in texts(row)) return row
    }
    return null
}

/** The list row (in any list shown) that shows [text]. */
fun MainActivity.listRow(text: String): View {
    fun find(view: View): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    waitUntil { find(window.decorView) != null }
    var row = find(window.decorView) ?: error("no \"$text\" in ${allTexts(this)}")
    while (row.parent !is RecyclerView) row = row.parent as View
    return row
}

/** Picks the raft [name] to post to in [composer]'s raft picker, which hands it back. */
fun pickRaft(composer: Activity, name: String) {
    composer.tap(composer.getString(R.string.post_to_raft))
    val picker = startNext(composer, CreateMessageActivity::class.java)
    picker.shows(name)
    pickRow(picker, name)
    picker.tap(picker.getString(R.string.post_to_raft))
    waitUntil { picker.isFinishing }
    shadowOf(composer).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
}

/** Waits until the feed's row of [title] shows [text]. */
fun MainActivity.rowShows(title: String, text: String) =
    check(waitUntil { row(title)?.let { text in texts(it) } == true }) { "$title: ${row(title)?.let { texts(it) }}" }
