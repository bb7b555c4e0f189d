/*
 * Shows a bottom sheet that lists bundle options and reports the one the user picks through a
 * callback. The layout is inflated in onCreateView. In onViewCreated the options go to a
 * NotificationBundleAdapter, whose clicks are routed to onBundleClicked. That method hands the id
 * and label to the constructor callback and closes the sheet.
 */
package com.dorralia.raftr.editnotificationsetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentBundleNotificationsBottomSheetBinding

/**
 * Options and callback live only on the instance the caller constructs, so a recreated sheet
 * starts with the empty defaults.
 */
class BundleNotificationsBottomSheetFragment(
    private val options: List<List<Any>> = emptyList(),
    private val bundleClickCallback: ((Int, String) -> Unit)? = null
) :
    BottomSheetDialogFragment() {

    private lateinit var binding: FragmentBundleNotificationsBottomSheetBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentBundleNotificationsBottomSheetBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no callback, so it closes at once.
        if (bundleClickCallback == null) {
            dismiss()
            return
        }
        val bundleAdapter = NotificationBundleAdapter { id, label ->
            onBundleClicked(id, label)
        }
        bundleAdapter.updateList(options)
        binding.bundlesList.adapter = bundleAdapter
    }

    /**
     * The callback runs before dismiss, so the caller receives the choice even though the sheet
     * closes right after.
     */
    private fun onBundleClicked(optionId: Int, label: String) {
        bundleClickCallback?.invoke(optionId, label)
        dismiss()
    }


}
