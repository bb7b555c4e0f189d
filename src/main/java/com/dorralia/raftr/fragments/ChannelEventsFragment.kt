/*
 * Lists a room's events through a presenter and reloads them after an edit. newInstance stores the
 * room key as a Long. setPresenterInstance builds the presenter with a callback that puts the
 * chosen post into the activity-shared PostViewModel. onViewCreated then initializes the presenter
 * with the stored arguments.
 */
package com.dorralia.raftr.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.composer.ComposerActivity
import com.dorralia.raftr.mvp.model.fragment.ChannelEventsModel
import com.dorralia.raftr.mvp.presenter.fragment.ChannelEventsPresenter
import com.dorralia.raftr.mvp.view.fragment.ChannelEventsView
import com.dorralia.raftr.post.PostViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ChannelEventsFragment: BaseFragment() {

    companion object {

        @JvmStatic
        fun newInstance(roomPk: Long, roomImageUrl: String?, fromNav: Boolean): ChannelEventsFragment {
            val bundle = Bundle()
            // Stored with putLong, so it must be read back with getLong, which returns 0 if the
            // key is absent.
            bundle.putLong("room_pk", roomPk)
            bundle.putString("room_image_url", roomImageUrl)
            bundle.putBoolean("from_navigation", fromNav)
            return ChannelEventsFragment().apply { arguments = bundle }
        }
    }

    private var presenter: ChannelEventsPresenter? = null

    override val viewModel: PostViewModel by sharedViewModel()

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_channel_events, container, false)
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        // Assigns the field that onViewCreated and onActivityResult dereference with !!, so this
        // must run before either of them.
        presenter = ChannelEventsPresenter(
            ChannelEventsModel(),
            ChannelEventsView(this, mRootView) {
                viewModel.setPost(it)
            },
            activityPresenter
        )
        return presenter!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter!!.initialize(requireArguments().getLong("room_pk"),
            requireArguments().getString("room_image_url"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Reload the events when the edit screen reports a change
        if (requestCode == ComposerActivity.EDIT_REQUEST_CODE && (resultCode == ComposerActivity.RESULT_UPDATE || resultCode == ComposerActivity.RESULT_DELETE)) {
            // Any other request code or result code leaves the list as it is.
            presenter!!.forceRefresh()
        }
    }
}
