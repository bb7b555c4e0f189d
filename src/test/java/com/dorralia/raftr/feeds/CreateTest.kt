package com.dorralia.raftr.feeds

import android.content.Intent
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.composer.EventComposerActivity
import com.dorralia.raftr.composer.PostComposerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreateTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    // Job 22
    @Test
    fun contextualCreateOnHomeOpensThePostComposerWithItsContext() {
        val main = openMain(server)
        assertShown(main, "Board 3 is free tonight.")
        assertShown(main, main.getString(R.string.create))
        tap(main, main.getString(R.string.create))
        assertShown(main, "Create in Northfield College")
        tap(main, main.getString(R.string.create_post))

        val composer = shadowOf(main).nextStartedActivity
        assertEquals(PostComposerActivity::class.java.name, composer.component?.className)
        assertTrue(composer.getBooleanExtra("contextual_flag", false))
        assertEquals("contextual_post", composer.getStringExtra("contextual_type"))
        assertEquals("HOME", composer.getStringExtra("create_context"))
    }

    // Job 23
    @Test
    fun globalCreateOffersEachComposer() {
        val main = openMain(server, Intent().putExtra("home_navigation", 2))
        assertShown(main, "Create in Northfield College")
        val offered = allTexts(main)
        listOf(R.string.create_post, R.string.create_event, R.string.create_poll, R.string.create_announcement, R.string.checklist,
            R.string.guide, R.string.directory, R.string.virtual_tour, R.string.create_channel, R.string.create_raft)
            .forEach { assertTrue(offered.toString(), main.getString(it) in offered) }
        tap(main, main.getString(R.string.create_event))

        val composer = shadowOf(main).nextStartedActivity
        assertEquals(EventComposerActivity::class.java.name, composer.component?.className)
        assertEquals("new_event_post", composer.getStringExtra("new_post_type"))
        assertFalse(composer.getBooleanExtra("contextual_flag", false))
    }
}
