/*
 * Shows a bottom sheet of up to four optional list-item sections and passes the tapped one back to
 * the caller. newInstance pairs a visibility flag with a callback for each section, onCreateView
 * inflates the layout into binding, and onViewCreated applies each pair through setOption. A
 * tapped option runs its callback and then dismisses the sheet.
 */
package com.dorralia.raftr.composer.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentAddMoreFieldsBinding

/** Offers the optional sections of a list item that are not shown yet. */
class AddMoreFieldsBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentAddMoreFieldsBinding

    /**
     * All flags default to false and all callbacks to no-ops; as plain fields rather than
     * arguments they fall back to these on a system recreation, which hides every option.
     */
    private var showContactInfo = false
    private var showSocialProfiles = false
    private var showAddress = false
    private var showTitleDepartment = false
    private var onContactInfo: () -> Unit = {}
    private var onSocialProfiles: () -> Unit = {}
    private var onAddress: () -> Unit = {}
    private var onTitleDepartment: () -> Unit = {}

    companion object {
        fun newInstance(
            showAddContactInfoOption: Boolean,
            onAddContactInfo: () -> Unit,
            showAddSocialProfilesOption: Boolean,
            onAddSocialProfiles: () -> Unit,
            showAddAddressOption: Boolean,
            onAddAddress: () -> Unit,
            showAddTitleDepartmentOption: Boolean,
            onAddTitleDepartment: () -> Unit
        ) = AddMoreFieldsBottomSheetFragment().apply {
            showContactInfo = showAddContactInfoOption
            onContactInfo = onAddContactInfo
            showSocialProfiles = showAddSocialProfilesOption
            onSocialProfiles = onAddSocialProfiles
            showAddress = showAddAddressOption
            onAddress = onAddAddress
            showTitleDepartment = showAddTitleDepartmentOption
            onTitleDepartment = onAddTitleDepartment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAddMoreFieldsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each flag decides only its own row, so any mix of sections can show, including none.
        setOption(binding.contactInfoOption, showContactInfo, onContactInfo)
        setOption(binding.socialProfilesOption, showSocialProfiles, onSocialProfiles)
        setOption(binding.addressOption, showAddress, onAddress)
        setOption(binding.titleDepartmentOption, showTitleDepartment, onTitleDepartment)
    }

    private fun setOption(option: View, visible: Boolean, callback: () -> Unit) {
        // GONE rather than INVISIBLE, so a hidden option takes no space in the sheet; a GONE view
        // also gets no taps, though its listener is still set.
        option.visibility = if (visible) View.VISIBLE else View.GONE
        option.setOnClickListener {
            // The callback runs before dismiss, while the sheet is still showing.
            callback()
            dismiss()
        }
    }
}
