/*
 * Shows events on a map. It builds an EventsMapPresenter over a binding-backed view and hands it
 * the time range, visibility flag, post and section read from the fragment arguments. The view
 * reports a selected post through a callback that stores it on the activity-shared PostViewModel.
 * The remaining methods open a post or a raft front page. Arguments must be set before
 * onViewCreated, for example by one of the newInstance factories, because requireArguments throws
 * otherwise.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentEventsMapBinding
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.mvp.model.fragment.EventsMapModel
import com.dorralia.raftr.mvp.presenter.fragment.EventsMapPresenter
import com.dorralia.raftr.mvp.view.fragment.EventsMapView
import com.dorralia.raftr.post.PostViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EventsMapFragment : BaseFragment() {

    override val viewModel: PostViewModel by sharedViewModel()
    private var binding: FragmentEventsMapBinding? = null
    private var presenter: EventsMapPresenter? = null
    override fun getPageName(): String = "Content Map"

    override fun onCreateViewEvent(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEventsMapBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        return EventsMapPresenter(
            EventsMapModel(),
            EventsMapView(this, binding!!) { post -> viewModel.post = post },
            activityPresenter
        ).also { presenter = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = requireArguments()
        val post = args.getSerializable("post") as Post?
        val since = args.getString(SINCE)
        val until = args.getString(UNTIL)
        // A missing public argument reads as -1. newInstance(section) sets neither this nor since,
        // until or post, and those three then read as null.
        val public = args.getInt(PUBLIC, -1)
        val section = args.getSerializable(SECTION) as ExploreSection?

        presenter!!.initialize(since, until, public, post, section)
        trackPageViewed()
    }

    /**
     * Sends the post object as well as its id. The overload below sends only the id, plus
     * add_comment and from_navigation false.
     */
    fun navigateToPostFragment(event: PostClicked) {
        val args = Bundle()
        args.putSerializable("post", event.post)
        args.putString("post_id", event.post.pk.toString())
        findNavController().navigate(
            R.id.action_eventsMapFragment_to_isolatedViewFragment, args
        )
    }

    fun navigateToPostFragment(post: Post, addComment: Boolean) {
        val args = Bundle()
        args.putString("post_id", post.pk.toString())
        args.putBoolean("add_comment", addComment)
        args.putBoolean("from_navigation", false)
        findNavController().navigate(
            R.id.action_eventsMapFragment_to_isolatedViewFragment, args
        )
    }

    fun navigateToRaftFrontPageFragment(raftId: Int) {
        val args = Bundle()
        args.putInt("raft_pk", raftId)
        findNavController().navigate(
            R.id.action_eventsMapFragment_to_raftFrontPageFragment, args
        )
    }

    companion object {

        const val SINCE = "since"
        const val UNTIL = "until"
        const val PUBLIC = "public"
        const val SECTION = "section"

        @JvmStatic
        fun newInstance(section: ExploreSection) = EventsMapFragment().apply {
            arguments = Bundle().apply {
                putSerializable(SECTION, section)
            }
        }

        @JvmStatic
        fun newInstance(since: String?, until: String?, public: Int, post: Post?) =
            EventsMapFragment().apply {
                arguments = Bundle().apply {
                    putString(SINCE, since)
                    putString(UNTIL, until)
                    putSerializable("post", post)
                    putInt(PUBLIC, public)
                }
            }
    }
}
