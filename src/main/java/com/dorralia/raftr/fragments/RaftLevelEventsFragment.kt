/*
 * Shows a raft's events as a tab of its front page. newInstance stores the raft and two flags as
 * arguments, and onViewCreated hands them to a RaftLevelEventsPresenter built over a model and a
 * view. The binding and the presenter are both created once and kept, so view recreation reuses
 * them. Filter, feed, update and activity-result calls go straight to the presenter, and member
 * navigation is passed up to the parent front page. The view reports the raft it shows through a
 * callback that sends an analytics event.
 */
package com.dorralia.raftr.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentRaftLevelEventsBinding
import com.dorralia.raftr.events.filtertopics.SaveFilteredTopicsEvent
import com.dorralia.raftr.mvp.model.fragment.RaftLevelEventsModel
import com.dorralia.raftr.mvp.presenter.fragment.RaftLevelEventsPresenter
import com.dorralia.raftr.mvp.view.fragment.RaftLevelEventsView

/** The events tab of a raft's front page: the events component for that raft under a raft bar. */
class RaftLevelEventsFragment : BaseFragment() {

    private var binding: FragmentRaftLevelEventsBinding? = null
    private var presenter: RaftLevelEventsPresenter? = null
    override val viewModel: BaseViewModel? = null

    /**
     * Read from the arguments on every access; it is null when the key is missing.
     */
    private val raft: Raft? get() = arguments?.getSerializableCompat(RAFT, Raft::class.java)

    override fun getPageName(): String = "Raft Feed Events"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Kept across view recreation, like the front page's, so the hosted events fragment stays.
        if (binding == null) binding = FragmentRaftLevelEventsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * The presenter is created only once and then returned every time. binding!! assumes
     * onCreateViewEvent has already run.
     */
    override fun setPresenterInstance(): BaseFragmentPresenter {
        if (presenter == null) {
            presenter = RaftLevelEventsPresenter(
                RaftLevelEventsModel(),
                RaftLevelEventsView(this, binding!!) { trackRaftViewed(it) },
                activityPresenter
            )
        }
        return presenter!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when the fragment has no arguments, for example when it was not
        // made through newInstance. Boolean keys that are absent read as false.
        val args = requireArguments()
        presenter?.initialize(raft, args.getBoolean(ENABLE_PIN), args.getBoolean(ENABLE_INTERESTED), null)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results after super, so the presenter sees every request code that reaches this
        // fragment.
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    fun filterByTopic(event: SaveFilteredTopicsEvent) {
        presenter?.filterByTopic(event)
    }

    fun filterByInterested() {
        presenter?.filterByInterested()
    }

    /** Shows the raft's events from the date of [event] on, or reloads the feed when null. */
    fun showRaftLevelEventsFeed(event: Post?) {
        presenter?.showRaftLevelEventsFeed(event)
    }

    fun onEventUpdated(event: Post) {
        presenter?.updateEvent(event)
    }

    /** This page lives in the front page's pager, so the front page navigates. */
    fun navigateToRaftMembersFragment(raft: Raft?, forOnline: Boolean) {
        (parentFragment as? RaftFrontPageFragment)?.navigateToRaftMembersFragment(raft, forOnline)
    }

    private fun trackRaftViewed(raft: Raft) {
        // The callback can arrive after the fragment is detached, when requireContext would throw,
        // so it returns early.
        if (!isAdded) return
        // EVENTS marks the tab from which the raft was viewed.
        Analytics.with(requireContext()).track(TrackRafts.onRaftViewed(profile, raft, "EVENTS"))
    }

    companion object {
        /**
         * newInstance and the readers above share these keys, so renaming one must change both.
         */
        private const val RAFT = "raft"
        private const val ENABLE_PIN = "enable_pin"
        private const val ENABLE_INTERESTED = "enable_interested"

        @JvmStatic
        fun newInstance(raft: Raft, enablePin: Boolean, enableInterested: Boolean): RaftLevelEventsFragment =
            RaftLevelEventsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(RAFT, raft)
                    putBoolean(ENABLE_PIN, enablePin)
                    putBoolean(ENABLE_INTERESTED, enableInterested)
                }
            }
    }
}
