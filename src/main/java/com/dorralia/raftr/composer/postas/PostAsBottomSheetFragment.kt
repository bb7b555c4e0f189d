/*
 * Bottom sheet that lists the profile from getProfile followed by its aliasUsers and lets the user
 * pick one to post as. newInstance stores the selected profile and a callback on the fragment.
 * onViewCreated builds a PostAsAdapter from them, and a tap on any row passes that profile to
 * callbackSelect and closes the sheet.
 */
package com.dorralia.raftr.composer.postas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentPostAsBottomSheetBinding
import com.dorralia.raftr.views.ItemOffsetDecoration

class PostAsBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentPostAsBottomSheetBinding
    /**
     * Set by newInstance, not through the arguments Bundle, so it is null on a fragment created
     * any other way.
     */
    var callbackSelect: ((Profile) -> Unit)? = null
    /**
     * Takes getProfile() at construction and is replaced by newInstance; each row compares its pk
     * against it to decide the check.
     */
    var selected: Profile = getProfile()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentPostAsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val itemOffsetDecoration = ItemOffsetDecoration(requireContext(), R.dimen.explore_item_separation)
        binding.aliasList.addItemDecoration(itemOffsetDecoration)
        // The profile itself comes first, so with two aliases the list holds three rows in that
        // order.
        val list = arrayListOf(getProfile()).apply {
            addAll(getProfile().aliasUsers)
        }
        val listAdapter = PostAsAdapter(selected) { profile -> onProfileClicked(profile) }
        listAdapter.updateList(list)
        binding.aliasList.adapter = listAdapter
    }

    private fun onProfileClicked(profile: Profile) {
        // With no callback set the call is skipped, and the sheet still dismisses.
        callbackSelect?.invoke(profile)
        dismiss()
    }

    override fun getViewModel(): BaseViewModel? {
        return null
    }

    companion object {
        fun newInstance(selected: Profile, callbackSelect: (Profile) -> Unit): PostAsBottomSheetFragment {
            val args = Bundle()
            val fragment = PostAsBottomSheetFragment()
            fragment.arguments = args
            fragment.selected = selected
            fragment.callbackSelect = callbackSelect
            return fragment
        }
    }
}
