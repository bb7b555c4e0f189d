/*
 * Handles the result of the new-post screen. When it succeeded and returned data, the
 * contextual_flag extra picks one of four branches, and each asks the activity's nav host for the
 * current fragment and lets that fragment show or navigate to the created post. The post comes
 * from the serializable "post" extra cast to Post, so a missing or differently typed extra makes
 * the cast throw. Unknown flags, failed results and null data change nothing.
 */
package com.dorralia.raftr.main.ui

import android.content.Intent
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.home.ui.HomeFragment

// Routes the newly created post to the matching feed, depending on where it was created from.
internal class NewPostActivityResultCallback(private val activity: MainActivity) : (Boolean, Intent?) -> Unit {

    override fun invoke(resultOk: Boolean, data: Intent?) {
        // Both checks are needed: a cancelled result, or one without an Intent, leaves every feed
        // as it was.
        if (resultOk && data != null) {
            when (data.getStringExtra("contextual_flag")) {
                "contextual_raft_post" -> {
                    // Raft-level post. If the current front page already shows the post's raft, it
                    // only refreshes its posts feed, passing contextual_clear_filters (false when
                    // absent); otherwise it opens the post's raft front page. A post without a
                    // raft skips that navigation.
                    activity.navHostFragment.getCurrentFragment { fragment ->
                        if (fragment is RaftFrontPageFragment) {
                            val newPost: Post =
                                data.getSerializableExtra("post") as Post
                            if (fragment.raft?.pk == newPost.raft?.pk) {
                                fragment.showRaftLevelPostsFeed(
                                    data.getBooleanExtra(
                                        "contextual_clear_filters",
                                        false
                                    )
                                )
                            } else {
                                newPost.raft?.let { raft ->
                                    fragment.navigateToRaftFrontPageFragment(
                                        raft.pk,
                                        true
                                    )
                                }
                            }
                        }
                    }
                }
                "contextual_event" -> {
                    // The post is read before the fragment type is checked, so the cast runs
                    // whatever fragment is current.
                    activity.navHostFragment.getCurrentFragment { fragment ->
                        val newPost: Post =
                            data.getSerializableExtra("post") as Post
                        when (fragment) {
                            is HomeFragment -> {
                                // When the post has no raft, let yields null and the elvis falls
                                // back to the activity's events feed.
                                newPost.raft?.let { raft ->
                                    fragment.navigateToRaftFragment(
                                        raft,
                                        newPost
                                    )
                                } ?: activity.showEventsFeed()
                            }
                            is PostsFragment -> {
                                // Unlike HomeFragment, PostsFragment and EventsFragment do nothing
                                // when the post has no raft.
                                newPost.raft?.let { raft ->
                                    fragment.navigateToRaftFrontPage(
                                        raft.pk,
                                        true,
                                        newPost
                                    )
                                }
                            }
                            is EventsFragment -> {
                                newPost.raft?.let { raft ->
                                    fragment.navigateToRaftFrontPageFragment(
                                        raft.pk,
                                        showEvents = true,
                                        post = newPost
                                    )
                                }
                            }
                            else -> {
                                // Any other fragment type shows the events feed, whether or not
                                // the post has a raft.
                                activity.showEventsFeed()
                            }
                        }
                    }
                }
                "contextual_post" -> {
                    // Unlike the event branch, this when has no else, so other fragment types and
                    // posts without a raft lead to no navigation.
                    activity.navHostFragment.getCurrentFragment { fragment ->
                        val newPost: Post =
                            data.getSerializableExtra("post") as Post
                        when (fragment) {
                            is HomeFragment -> {
                                newPost.raft?.let { raft ->
                                    fragment.navigateToRaftFragment(
                                        raft,
                                        newPost
                                    )
                                }
                            }
                            is PostsFragment -> {
                                // Each fragment's navigation method takes its own named flag:
                                // showPostsFeed here, showPosts for EventsFragment.
                                newPost.raft?.let { raft ->
                                    fragment.navigateToRaftFrontPageFragment(
                                        raft.pk,
                                        showPostsFeed = true,
                                        post = newPost
                                    )
                                }
                            }
                            is EventsFragment -> {
                                newPost.raft?.let { raft ->
                                    fragment.navigateToRaftFrontPageFragment(
                                        raft.pk,
                                        showPosts = true,
                                        post = newPost
                                    )
                                }
                            }
                        }
                    }
                }
                "contextual_raft_event" -> {
                    // Raft-level event. This mirrors the raft-level post branch, but in the
                    // same-raft case it passes the post to showRaftLevelEventsFeed, reading the
                    // extra a second time instead of reusing newPost.
                    activity.navHostFragment.getCurrentFragment { fragment ->
                        if (fragment is RaftFrontPageFragment) {
                            val newPost: Post =
                                data.getSerializableExtra("post") as Post
                            if (fragment.raft?.pk == newPost.raft?.pk) {
                                fragment.showRaftLevelEventsFeed(
                                    data.getSerializableExtra("post") as Post
                                )
                            } else {
                                // A different raft opens its front page with events shown and the
                                // new post passed as linkedPost; a post without a raft leads
                                // nowhere.
                                newPost.raft?.let { raft ->
                                    fragment.navigateToRaftFrontPageFragment(
                                        raft.pk,
                                        showEvents = true,
                                        linkedPost = newPost
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
