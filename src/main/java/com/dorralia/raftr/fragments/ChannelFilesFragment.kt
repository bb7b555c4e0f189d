/*
 * Shows the files of a channel, built from either a Room or a Profile through one of two factory
 * methods. Each factory stores its one object in the argument Bundle under its own key.
 * onViewCreated reads both keys back and hands them to the presenter, so the key that was never
 * written arrives as null. setPresenterInstance builds the presenter from a new model, a view that
 * wraps this fragment and mRootView, and activityPresenter.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.mvp.model.fragment.ChannelFilesModel
import com.dorralia.raftr.mvp.presenter.fragment.ChannelFilesPresenter
import com.dorralia.raftr.mvp.view.fragment.ChannelFilesView

import kotlin.jvm.JvmStatic

class ChannelFilesFragment : BaseFragment() {

    /**
     * Only setPresenterInstance assigns this. onViewCreated dereferences it with !!, so it throws
     * if that method has not run first.
     */
    private var presenter: ChannelFilesPresenter? = null

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_channel_files,
            container, false)
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        presenter = ChannelFilesPresenter(ChannelFilesModel(), ChannelFilesView(this, mRootView), activityPresenter)
        return presenter as ChannelFilesPresenter
    }

    override val viewModel: BaseViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only one of "room" or "profile" is set, depending on which newInstance was used
        presenter!!.initialize(
            requireArguments().getSerializable("room") as Room?,
            requireArguments().getSerializable("profile") as Profile?
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(room: Room?): ChannelFilesFragment {
            val args = Bundle()
            args.putSerializable("room", room)

            val fragment = ChannelFilesFragment()
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(profile: Profile?): ChannelFilesFragment {
            val args = Bundle()
            args.putSerializable("profile", profile)

            val fragment = ChannelFilesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
