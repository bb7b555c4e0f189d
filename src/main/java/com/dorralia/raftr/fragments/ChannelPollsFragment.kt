/*
 * Hosts a channel's polls, set up either from a room primary key plus an optional image URL or
 * from a whole Room object. The two factories write different argument keys, and onViewCreated
 * checks for "room_pk" to pick the matching presenter initialize overload. onCreateViewEvent
 * creates a generated view binding, which setPresenterInstance passes into the view, so the
 * binding must exist before the presenter is built. Callers that hold the fragment can ask the
 * presenter to reload through refreshPolls. onActivityResult shows a thank-you dialog after a
 * successful result.
 */
package com.dorralia.raftr.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentChannelPollsBinding
import com.dorralia.raftr.mvp.model.fragment.ChannelPollsModel
import com.dorralia.raftr.mvp.presenter.fragment.ChannelPollsPresenter
import com.dorralia.raftr.mvp.view.fragment.ChannelPollsView
import com.dorralia.raftr.utils.ViewUtils

import kotlin.jvm.JvmStatic

class ChannelPollsFragment : BaseFragment() {

    /**
     * This is non-null only after onCreateViewEvent has run, and setPresenterInstance reads it
     * with !!.
     */
    private var binding: FragmentChannelPollsBinding? = null
    private var presenter: ChannelPollsPresenter? = null

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentChannelPollsBinding.inflate(inflater)
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        presenter = ChannelPollsPresenter(
            ChannelPollsModel(), ChannelPollsView(this, mRootView, binding!!), activityPresenter
        )
        return presenter as ChannelPollsPresenter
    }

    override val viewModel: BaseViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The "room_pk" key decides which newInstance was used. newInstance(roomPk, null, ...)
        // sets it even without an image URL, while newInstance(room) never does.
        if (requireArguments().containsKey("room_pk")) {
            presenter!!.initialize(
                requireArguments().getLong("room_pk"),
                requireArguments().getString("room_image_url")
            )
        } else {
            presenter!!.initialize(requireArguments().getSerializable("room") as Room?)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1 together with RESULT_OK shows the report-success dialog. Any other
        // code, or a cancelled result, falls through to the base handling.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ViewUtils.makeAlertDialog(
                activity,
                R.string.thank_you,
                R.string.report_success_message,
                R.string.ok,
                DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
            ).show()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun refreshPolls() {
        // The ?. call does nothing until setPresenterInstance has created the presenter.
        presenter?.refreshPolls()
    }

    companion object {
        @JvmStatic
        fun newInstance(roomPk: Long, roomImageUrl: String?, fromNav: Boolean): ChannelPollsFragment {
            val args = Bundle()
            args.putLong("room_pk", roomPk)
            args.putString("room_image_url", roomImageUrl)
            args.putBoolean("from_navigation", fromNav)

            val fragment = ChannelPollsFragment()
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(room: Room): ChannelPollsFragment {
            val args = Bundle()
            args.putSerializable("room", room)

            val fragment = ChannelPollsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
