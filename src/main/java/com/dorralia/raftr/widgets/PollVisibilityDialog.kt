/*
 * Bottom sheet that lets the user choose whether a poll hides or shows who voted. newInstance
 * stores the current choice in the arguments, and onCreateView reads it back and checks the
 * matching radio button. A tap on either the row or its radio button checks it, reports
 * HIDE_VOTERS or SHOW_VOTERS through the listener and dismisses the sheet. The close button
 * dismisses without reporting anything.
 */
package com.dorralia.raftr.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentPollVisibilityDialogBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class PollVisibilityDialog : BottomSheetDialogFragment() {

    companion object{
        const val HIDE_VOTERS = 0
        const val SHOW_VOTERS = 1

        fun newInstance(selectedOption: Int): PollVisibilityDialog {
            val args = Bundle()
            val fragment = PollVisibilityDialog()
            fragment.arguments = args
            // The option is kept in a field and in args, so it survives recreation.
            args.putInt("selected_option", selectedOption)
            fragment.selectedOption = selectedOption
            return fragment
        }
    }

    interface ReminderListener{
        fun onReminderSelected(option: Int)
    }
    /**
     * Default used when neither newInstance nor the arguments supply an option.
     */
    private var selectedOption = SHOW_VOTERS
    private lateinit var binding:FragmentPollVisibilityDialogBinding
    private var listener: ReminderListener?=null
    /**
     * The listener is not kept in the arguments, so a recreated sheet has no listener and taps
     * only dismiss it.
     */
    fun setListener(listener: ReminderListener?){
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentPollVisibilityDialogBinding.inflate(inflater, container, false)
        // The field serves as the fallback, so a missing key keeps the value newInstance set, or
        // SHOW_VOTERS. For example, newInstance(HIDE_VOTERS) stores 0, so the hide radio starts
        // checked.
        arguments?.let { selectedOption = it.getInt("selected_option", selectedOption) }
        setupUI()
        return binding.root
    }


    private fun setupUI(){
        ThemeUtils.setCompoundButtonTint(binding.hideVotersRb, ColorHelper.primaryColor)
        ThemeUtils.setCompoundButtonTint(binding.showVotersRb, ColorHelper.primaryColor)

        binding.hideVotersButton.setOnClickListener { onHideVotersClicked() }
        binding.hideVotersRb.setOnClickListener { onHideVotersClicked() }
        binding.showVotersButton.setOnClickListener { onShowVotersClicked() }
        binding.showVotersRb.setOnClickListener { onShowVotersClicked() }
        binding.closeDialogButton.setOnClickListener { onCloseClicked() }

        // Any value other than 0 or 1 matches neither branch and leaves both radio buttons
        // unchecked.
        when(selectedOption){
            HIDE_VOTERS->{
                selectHideVoters()
            }
            SHOW_VOTERS->{
                selectShowVoters()
            }
        }
    }


    private fun selectShowVoters(){
        binding.hideVotersRb.isChecked=false
        binding.showVotersRb.isChecked=true
    }

    /**
     * Both radio buttons are set explicitly, so only one stays checked even if the layout does not
     * group them.
     */
    private fun selectHideVoters(){
        binding.hideVotersRb.isChecked=true
        binding.showVotersRb.isChecked=false
    }
    private fun onHideVotersClicked(){
        selectHideVoters()
        listener?.onReminderSelected(HIDE_VOTERS)
        dismiss()
    }

    private fun onShowVotersClicked(){
        selectShowVoters()
        listener?.onReminderSelected(SHOW_VOTERS)
        dismiss()
    }

    private fun onCloseClicked(){
        dismiss()
    }
}
