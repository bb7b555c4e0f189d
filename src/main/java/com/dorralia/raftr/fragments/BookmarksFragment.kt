/*
 * Shows a room's bookmarked posts through a presenter and wires its view callbacks to the
 * activity-shared PostViewModel and to analytics. newInstance packs the room arguments into a
 * bundle. setPresenterInstance builds the presenter, and onViewCreated then initializes it from
 * those arguments, so the presenter must exist before the view is created.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.mvp.model.fragment.BookmarksModel
import com.dorralia.raftr.mvp.presenter.fragment.BookmarksPresenter
import com.dorralia.raftr.mvp.view.fragment.BookmarksView
import com.dorralia.raftr.post.PostViewModel
import com.dorralia.raftr.userevent.model.UserEvents
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class BookmarksFragment: BaseFragment() {

    companion object {

        @JvmStatic
        fun newInstance(roomPk: String?, roomImageUrl: String?, isRoom: Boolean, fromNav: Boolean): BookmarksFragment {
            val bundle = Bundle()
            bundle.putString("room_pk", roomPk)
            bundle.putString("room_image_url", roomImageUrl)
            bundle.putBoolean("room", isRoom)
            bundle.putBoolean("from_navigation", fromNav)
            return BookmarksFragment().apply { arguments = bundle }
        }
    }

    private var presenter: BookmarksPresenter? = null

    /**
     * sharedViewModel scopes the model to the host activity, so a post set here is seen by other
     * fragments of that activity.
     */
    override val viewModel: PostViewModel by sharedViewModel()

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false)
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        presenter = BookmarksPresenter(
            BookmarksModel(),
            BookmarksView(this, mRootView, {
                // A selected post is handed to the shared model.
                viewModel.setPost(it)
            }, {
                trackEventInterested(it)
            }),
            activityPresenter,
            { event -> Analytics.with(requireContext()).track(TrackPosts.onPostPollVoted(profile, event.raft, event.post, event.option.text)) }
        )
        return presenter!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The room flag falls back to true when the argument is missing.
        presenter!!.initialize(requireArguments().getString("room_pk"),
            requireArguments().getString("room_image_url"),
            requireArguments().getBoolean("room", true))
    }

    /**
     * Logs interest in an event post with the "Event Create" source, then reports the same action
     * as a user event to the shared model.
     */
    private fun trackEventInterested(post: Post) {
        Analytics.with(requireContext()).track(
            TrackEvents.onEventInterested(
                profile, post, null, null,
                "Event Create"
            )
        )
        viewModel.sendUserEvent(UserEvents.EVENT_INTERESTED.event)
    }
}
