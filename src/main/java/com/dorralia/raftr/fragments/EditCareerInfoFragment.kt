/*
 * Hosts the career-info edit screen: it inflates the view binding, wires an EditCareerInfoModel,
 * EditCareerInfoView and presenter around it, and then feeds the presenter from the fragment
 * arguments. The binding must exist before setPresenterInstance runs, because the view is built on
 * it. When the presenter reports edited community settings, the callback refreshes the cached
 * settings on the EditProfileViewModel shared with the activity.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Screen
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.profile.CareerInfo
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentEditCareerInfoBinding
import com.dorralia.raftr.mvp.model.fragment.EditCareerInfoModel
import com.dorralia.raftr.mvp.presenter.fragment.EditCareerInfoPresenter
import com.dorralia.raftr.mvp.view.fragment.EditCareerInfoView
import com.dorralia.raftr.viewmodel.EditProfileViewModel

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EditCareerInfoFragment : BaseFragment() {

    /**
     * Null until onCreateViewEvent inflates it, and the non-null assertions below assume that call
     * came first.
     */
    private var binding: FragmentEditCareerInfoBinding? = null
    private var presenter: EditCareerInfoPresenter? = null

    /**
     * Koin scopes this to the hosting activity, so the refresh below reaches the same instance as
     * other fragments of that activity that request it.
     */
    private val editProfileViewModel by sharedViewModel<EditProfileViewModel>()
    /**
     * No view model is handed to the base class, so this fragment reaches its shared view model
     * only through editProfileViewModel.
     */
    override val viewModel: BaseViewModel?
        get() = null

    companion object {
        const val CLASS_YEAR = "EDUCATION"
        const val CAREER_INFO = "CAREER INFO"
        const val COMMUNITY_SETTINGS = "community_settings"
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEditCareerInfoBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        val model = EditCareerInfoModel()
        // Throws if onCreateViewEvent has not yet set the binding.
        val view = EditCareerInfoView(this, binding!!)
        presenter = EditCareerInfoPresenter(model, view, getActivityPresenter())
        return presenter!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Analytics.withFragment(this).screen(Screen("Profile | Edit | Career"))

        val communitySettings =
            requireArguments().getSerializable(COMMUNITY_SETTINGS) as HashMap<String, Boolean>?
        presenter!!.initialize(communitySettings, ::onCommunitySettingsEdited)
        // The arguments are known to be present here after requireArguments above, so this block
        // always runs.
        arguments?.let { args ->
            // A profile argument means only the class year is edited; otherwise the career fields are
            when (val profile = args.getSerializable("PROFILE") as Profile?) {
                null -> presenter!!.populateCareerFields(
                    args.getSerializable(CAREER_INFO) as CareerInfo?
                )
                else -> presenter!!.populateClassYear(profile.graduationYear)
            }
        }
    }

    /**
     * Passed to the presenter as a function reference, so the presenter can trigger the refresh
     * without holding the view model.
     */
    private fun onCommunitySettingsEdited() = editProfileViewModel.refreshCachedCommunitySettings()
}
