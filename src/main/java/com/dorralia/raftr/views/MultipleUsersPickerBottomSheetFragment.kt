/*
 * A full-screen bottom sheet for choosing several people. A CreateMessagePeopleFragment is hosted
 * in a child frame, and search text is forwarded to it as SearchPeople events on the shared bus.
 * The chosen profiles go back to the caller through callbackSelectUsers. The child list is added
 * only when raftPk is given; without it peopleFragment stays null and the select button does
 * nothing. The sheet stays expanded and cannot be hidden by swiping.
 */
package com.dorralia.raftr.views

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentMultipleUsersPickerBottomSheetBinding
import com.dorralia.raftr.events.privategroups.SearchPeople
import com.dorralia.raftr.fragments.CreateMessagePeopleFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils

class MultipleUsersPickerBottomSheetFragment(private val callbackSelectUsers: ((List<Profile>) -> Unit)? = null,
                                             private val raftPk: Int? = null) :
        FullScreenBottomSheetFragment<FragmentMultipleUsersPickerBottomSheetBinding>() {

    /**
     * This sheet has no view model, so the base class gets null.
     */
    override val viewModel: BaseViewModel? = null
    /**
     * This is set only when raftPk is non-null, and the select button reads its presenter's
     * selection.
     */
    private var peopleFragment: CreateMessagePeopleFragment? = null

    override val bindingInflater: (android.view.LayoutInflater, android.view.ViewGroup?, Boolean) -> FragmentMultipleUsersPickerBottomSheetBinding = FragmentMultipleUsersPickerBottomSheetBinding::inflate

    override fun setupView() {
        // A sheet that the system recreates has no callback, so it closes at once.
        if (callbackSelectUsers == null) {
            dismiss()
            return
        }
        ThemeUtils.setBackgroundTintListColor(binding.selectButton, ColorHelper.primaryColor)
        ThemeUtils.resetEditTextCursorColor(requireContext(), binding.search.editText)
        binding.search.setSearchCallback {
            // Search text is not filtered here; it is posted on the bus for listeners to act on.
            BusProvider.getInstance().post(SearchPeople(it))
        }
        binding.search.setHint(R.string.find_people)
        binding.closeIcon.setOnClickListener { dismiss() }
        binding.selectButton.setOnClickListener {
            // A null peopleFragment makes this chain null, so the click is ignored. An empty
            // selection returns early, so the callback only ever gets a non-empty list.
            peopleFragment?.let { it.presenter.selectedProfiles }?.let {
                if (it.isEmpty()) return@setOnClickListener
                callbackSelectUsers?.invoke(it)
                dismiss()
            }
        }

        if (raftPk != null) {
            peopleFragment = CreateMessagePeopleFragment.newInstance(raftPk)
            childFragmentManager
                .beginTransaction()
                .replace(R.id.select_user_frame, peopleFragment!!)
                .commitNow()

            // The bottom container starts hidden once the people list is shown.
            setBottomContainerVisibility(false)
            binding.search.requestFocus()
            ViewUtils.showKeyboard(activity)
        }

        // This assumes the root view is a CoordinatorLayout whose parent is the sheet container;
        // any other root makes the cast throw.
        val bottomSheet = (view as CoordinatorLayout).parent as View
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.isHideable = false
        behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Any drag snaps the sheet back to expanded. Together with isHideable = false,
                // swiping cannot collapse or close it.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
    }

    fun setBottomContainerVisibility(isEnabled: Boolean) {
        // GONE removes the container from layout rather than leaving empty space.
        binding.bottomContainer.visibility = if (isEnabled) View.VISIBLE else View.GONE
    }
}
