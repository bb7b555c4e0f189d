/*
 * Runs the self-edit profile screen. It inflates the layout and builds an EditProfilePresenter
 * from a model, a view that wraps the binding, the activity presenter and an analytics callback.
 * It then routes edits to sub-screens. The phone and field editors get their values on the
 * activity-scoped EditProfileViewModel before navigating, while career info travels in a Bundle.
 * The binding must exist before setPresenterInstance runs, and onDestroy clears both the view
 * model and the presenter's profile.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Screen
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.profile.CareerInfo
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Phone
import com.dorralia.raftr.api.entities.profile.SocialMediaHandles
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentEditProfileBinding
import com.dorralia.raftr.mvp.model.fragment.EditProfileModel
import com.dorralia.raftr.mvp.presenter.fragment.EditProfilePresenter
import com.dorralia.raftr.mvp.view.fragment.EditProfileView
import com.dorralia.raftr.viewmodel.EditProfileViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EditProfileFragment : BaseFragment() {

    /**
     * Shared with other fragments of the same activity, so values written here stay readable after
     * navigating away until reset() runs in onDestroy.
     */
    override val viewModel: EditProfileViewModel by sharedViewModel()
    private lateinit var binding: FragmentEditProfileBinding
    private var presenter: EditProfilePresenter? = null
    override fun getPageName(): String = "Profile Self Edit"

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEditProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Reads the lateinit binding, so it must run after onCreateViewEvent has inflated it, or the
     * access throws. The new presenter is also kept in presenter for the lifecycle calls below.
     */
    override fun setPresenterInstance(): BaseFragmentPresenter {
        return EditProfilePresenter(
            EditProfileModel(),
            EditProfileView(this, binding),
            activityPresenter,
            ::trackProfileEdited
        ).also { presenter = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Screen("Profile | Edit").also { Analytics.withFragment(this).screen(it) }
        // initialize runs before setViewModel and before community settings are requested. Both
        // presenter calls are skipped if no presenter was built.
        presenter?.initialize()
        presenter?.setViewModel(viewModel)
        viewModel.getCommunitySettings()
        trackPageViewed()
    }

    /**
     * Runs when the fragment itself is destroyed, not when only its view is. Values stored for
     * sub-screens therefore survive while this screen sits on the back stack.
     */
    override fun onDestroy() {
        viewModel.reset()
        presenter?.resetProfile()
        super.onDestroy()
    }

    fun showEditPhoneNumber(phone: Phone?, communities: List<Community>?) {
        // Copies into a fresh list, so a null communities argument leaves an empty list on the
        // view model, never null.
        val joinedCommunities = ArrayList<Community>()
        communities?.forEach { joinedCommunities.add(it) }
        viewModel.phone = phone
        viewModel.joinedCommunities = joinedCommunities
        findNavController().navigate(R.id.action_editProfileFragment_to_editPhoneNumberFragment)
    }

    /**
     * Both overloads send the community settings along. This one passes the career info under
     * "CAREER INFO", and the other passes the whole profile under "PROFILE".
     */
    fun showEditCareerInfo(careerInfo: CareerInfo? = null) {
        val args = Bundle()
        args.putSerializable("CAREER INFO", careerInfo)
        args.putSerializable("community_settings", viewModel.communityProfileSettings())
        findNavController()
            .navigate(R.id.action_editProfileFragment_to_editCareerInfoFragment, args)
    }

    fun showEditCareerInfo(profile: Profile) {
        val args = Bundle()
        args.putSerializable("PROFILE", profile)
        args.putSerializable("community_settings", viewModel.communityProfileSettings())
        findNavController()
            .navigate(R.id.action_editProfileFragment_to_editCareerInfoFragment, args)
    }

    fun navigateToEditProfileFieldFragment(
        oldValue: String?, location: Location?, field: String?,
        joinedCommunities: Array<Community>?, handles: SocialMediaHandles?
    ) {
        // As in showEditPhoneNumber, a null array becomes an empty list. Only handles goes through
        // the Bundle; the old value, field, communities and location travel on the shared view
        // model.
        val communities = ArrayList<Community>()
        joinedCommunities?.forEach { communities.add(it) }
        viewModel.value = oldValue
        viewModel.field = field
        viewModel.joinedCommunities = communities
        viewModel.location = location
        val args = Bundle()
        args.putSerializable("handles", handles)
        findNavController().navigate(
            R.id.action_editProfileFragment_to_editProfileFieldFragment, args
        )
    }

    /**
     * Handed to the presenter as a function reference, so the presenter decides when a profile
     * edit gets tracked.
     */
    private fun trackProfileEdited() {
        Analytics.with(requireContext())
            .track(TrackProfile.onProfileEdited(profile))
    }

    companion object {
        @JvmStatic
        fun newInstance() = EditProfileFragment().apply {
            arguments = Bundle()
        }
    }
}
