/*
 * Bottom sheet that asks when to deliver: right away or on a custom date. The caller passes in the
 * current choice and must register a listener before the view is built. Each tap reports NOW or
 * CUSTOM to that listener and then closes the sheet, so at most one choice is reported each time
 * the sheet is shown.
 */
package com.dorralia.raftr.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentDeliveryWindowDialogBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/**
 * Any selectedOption other than NOW, such as CUSTOM, opens the sheet with its only radio button
 * unchecked.
 */
class DeliveryWindowDialog(private val selectedOption: Int = NOW) : BottomSheetDialogFragment() {

    companion object{
        const val NOW = 0
        const val CUSTOM = 1
    }

    interface DeliveryWindowListener{
        fun onDeliveryWindowSelected(option: Int)
    }
    private lateinit var binding:FragmentDeliveryWindowDialogBinding
    private var listener: DeliveryWindowListener?=null
    /**
     * Must be called before the sheet's view is created, because onCreateView dismisses a sheet
     * whose listener is still null.
     */
    fun setListener(listener: DeliveryWindowListener?){
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentDeliveryWindowDialogBinding.inflate(inflater, container, false)
        // A sheet that the system recreates has no listener, so it closes at once.
        if (listener == null) {
            dismiss()
        } else {
            setupUI()
        }
        return binding.root
    }


    private fun setupUI(){
        ThemeUtils.setCompoundButtonTint(binding.nowRb, ColorHelper.primaryColor)
        if(selectedOption == NOW){
            selectNow()
        }else{
            selectNone()
        }

        binding.nowRb.setOnClickListener { onNowClicked() }
        binding.deliveryNowButton.setOnClickListener { onNowClicked() }
        binding.deliveryChooseDateButton.setOnClickListener { onCustomDateClicked() }
        binding.closeDialogButton.setOnClickListener { dismiss() }
    }

    private fun selectNow(){
        binding.nowRb.isChecked = true
    }

    private fun selectNone(){
        binding.nowRb.isChecked=false
    }

    private fun onNowClicked(){
        selectNow()
        listener?.onDeliveryWindowSelected(NOW)

        dismiss()
    }

    /**
     * There is no radio button for the custom path, so choosing it only clears the now radio
     * before reporting CUSTOM.
     */
    private fun onCustomDateClicked(){
        selectNone()
        listener?.onDeliveryWindowSelected(CUSTOM)
        dismiss()
    }
}
