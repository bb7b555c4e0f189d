/*
 * Hosts the phone-number edit screen: it inflates its binding, builds an EditPhoneNumberModel,
 * EditPhoneNumberView and presenter on it, and starts the presenter with the phone and joined
 * communities held by the activity-shared EditProfileViewModel. newInstance packs a phone and a
 * community list into the fragment arguments. A successful result from an activity started with
 * request code 645 makes the presenter save the number with verification turned off.
 */
package com.dorralia.raftr.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Phone
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentEditPhoneNumberBinding
import com.dorralia.raftr.mvp.model.fragment.EditPhoneNumberModel
import com.dorralia.raftr.mvp.presenter.fragment.EditPhoneNumberPresenter
import com.dorralia.raftr.mvp.view.fragment.EditPhoneNumberView
import com.dorralia.raftr.viewmodel.EditProfileViewModel

import java.io.Serializable

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EditPhoneNumberFragment() : BaseFragment() {

    companion object {
        const val PHONE_TEXT = "Phone"
        const val PHONE_NUMBER = "phone_number"

        @JvmStatic
        fun newInstance(phone: Phone?, joinedCommunities: List<Community>?): EditPhoneNumberFragment {
            val args = Bundle()
            args.putSerializable(PHONE_NUMBER, phone)
            // List is not declared Serializable, so the cast is needed for putSerializable; it
            // throws ClassCastException if the list passed in is not serializable at runtime,
            // while null passes through.
            args.putSerializable("joined_communities", joinedCommunities as Serializable?)
            val fragment = EditPhoneNumberFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var binding: FragmentEditPhoneNumberBinding? = null
    private var presenter: EditPhoneNumberPresenter? = null

    /**
     * Koin returns the EditProfileViewModel scoped to the host activity, and the same instance
     * serves as the base class's viewModel.
     */
    override val viewModel: EditProfileViewModel by sharedViewModel()

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEditPhoneNumberBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        val model = EditPhoneNumberModel()
        // Depends on the binding set in onCreateViewEvent, and the non-null assertion throws if
        // this runs earlier.
        val view = EditPhoneNumberView(this, binding!!)
        presenter = EditPhoneNumberPresenter(model, view, getActivityPresenter())
        return presenter!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe call skips initialization if no presenter has been created yet.
        presenter?.initialize(viewModel.phone, viewModel.joinedCommunities)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code, or any result other than RESULT_OK, are ignored.
        if (requestCode == 645) {
            if (resultCode == Activity.RESULT_OK) {
                // The number was confirmed by the started activity, so save it without verifying again
                presenter!!.setShouldVerify(false)
                presenter!!.onSavePhoneNumber(null)
            }
        }
    }
}
