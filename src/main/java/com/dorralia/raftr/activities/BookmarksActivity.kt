/*
 * Shows BookmarksFragment full screen in a container built in code and passes the room extras
 * straight through.
 */
package com.dorralia.raftr.activities

import android.os.Bundle
import android.widget.FrameLayout
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.fragments.BookmarksFragment

/** The bookmarked messages of a channel or of the DM with a user ("room_pk", "room"), on their own. */
class BookmarksActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fixed id lets the fragment manager find the container again after the activity is
        // recreated.
        val container = FrameLayout(this).apply { id = R.id.bookmarks_activity_container }
        setContentView(container)
        // This runs only on first creation. After recreation the fragment manager restores the
        // fragment itself, and replacing it again would throw away that restored state.
        if (savedInstanceState == null) {
            // "room" defaults to true when the extra is absent. The last argument is always false
            // here.
            val fragment = BookmarksFragment.newInstance(
                intent.getStringExtra("room_pk"), intent.getStringExtra("room_image_url"),
                intent.getBooleanExtra("room", true), false,
            )
            supportFragmentManager.beginTransaction().replace(container.id, fragment).commitNow()
        }
    }

    override fun getBasePresenter(): BasePresenter? = null
}
