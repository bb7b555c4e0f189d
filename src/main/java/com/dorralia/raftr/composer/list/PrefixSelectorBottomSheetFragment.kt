/*
 * Shows a bottom sheet of seven prefix rows, each with a check mark and a clickable area.
 * newInstance stores each row's check flag and click callback directly as fields on the new
 * fragment, not in its argument bundle. onViewCreated reads those fields to set each check mark's
 * visibility and wire each row to its handler. A row tap runs that row's callback and then
 * dismisses the sheet. The fields must be set before the view is created, because onViewCreated
 * reads them only once.
 */
package com.dorralia.raftr.composer.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentPrefixSelectorBottomSheetBinding

class PrefixSelectorBottomSheetFragment: BaseBottomSheetDialogFragment() {

    /**
     * Assigned in onCreateView and first read in onViewCreated, which runs after it, so the
     * lateinit access there is already initialized.
     */
    private lateinit var binding: FragmentPrefixSelectorBottomSheetBinding

    /**
     * A null callback makes its row just close the sheet, but a sheet without callbackNone closes
     * at once. Each is invoked at most once per tap, right before dismiss.
     */
    var callbackNone: (() -> Unit)? = null
    var callbackAtty: (() -> Unit)? = null
    var callbackDean: (() -> Unit)? = null
    var callbackProf: (() -> Unit)? = null
    var callbackMister: (() -> Unit)? = null
    var callbackMisters: (() -> Unit)? = null
    var callbackMiss: (() -> Unit)? = null

    /**
     * Only true shows a row's check mark; both false and null hide it, so an unset flag counts as
     * unchecked.
     */
    var isNoneCheckVisible: Boolean? = null
    var isAttyCheckVisible: Boolean? = null
    var isDeanCheckVisible: Boolean? = null
    var isProfCheckVisible: Boolean? = null
    var isMisterCheckVisible: Boolean? = null
    var isMistersCheckVisible: Boolean? = null
    var isMissCheckVisible: Boolean? = null

    /**
     * The sheet has no view model; all its state lives in the fields above.
     */
    override fun getViewModel(): BaseViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPrefixSelectorBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no callbacks, so it closes at once.
        if (callbackNone == null) {
            dismiss()
            return
        }
        // GONE takes an unchecked mark out of the layout instead of leaving a blank space. Every
        // row follows the same two-step pattern: set its check visibility, then attach its click
        // handler.
        binding.noneCheck.visibility = if (isNoneCheckVisible == true) View.VISIBLE else View.GONE
        binding.noneClickable.setOnClickListener {
            onNoneClicked()
        }
        binding.attyCheck.visibility = if (isAttyCheckVisible == true) View.VISIBLE else View.GONE
        binding.attyClickable.setOnClickListener {
            onAttyClicked()
        }
        binding.deanCheck.visibility = if (isDeanCheckVisible == true) View.VISIBLE else View.GONE
        binding.deanClickable.setOnClickListener {
            onDeanClicked()
        }
        binding.profCheck.visibility = if (isProfCheckVisible == true) View.VISIBLE else View.GONE
        binding.profClickable.setOnClickListener {
            onProfClicked()
        }
        binding.misterCheck.visibility = if (isMisterCheckVisible == true) View.VISIBLE else View.GONE
        binding.misterClickable.setOnClickListener {
            onMisterClicked()
        }
        binding.mistersCheck.visibility = if (isMistersCheckVisible == true) View.VISIBLE else View.GONE
        binding.mistersClickable.setOnClickListener {
            onMistersClicked()
        }
        binding.missCheck.visibility = if (isMissCheckVisible == true) View.VISIBLE else View.GONE
        binding.missClickable.setOnClickListener {
            onMissClicked()
        }
    }

    /**
     * The chosen callback runs before dismiss, so it still runs while the fragment is attached;
     * the other six handlers use the same order.
     */
    private fun onNoneClicked() {
        callbackNone?.invoke()
        this.dismiss()
    }

    private fun onAttyClicked() {
        callbackAtty?.invoke()
        this.dismiss()
    }

    private fun onDeanClicked() {
        callbackDean?.invoke()
        this.dismiss()
    }

    private fun onProfClicked() {
        callbackProf?.invoke()
        this.dismiss()
    }

    private fun onMisterClicked() {
        callbackMister?.invoke()
        this.dismiss()
    }

    private fun onMistersClicked() {
        callbackMisters?.invoke()
        this.dismiss()
    }

    private fun onMissClicked() {
        callbackMiss?.invoke()
        this.dismiss()
    }

    companion object {

        /**
         * Every callback parameter is non-null, so a sheet built here always has callbackNone and
         * passes the early-dismiss check in onViewCreated. Parameters come in pairs: a row's check
         * flag, then its callback.
         */
        fun newInstance(
            isNoneCheckVisible: Boolean,
            callbackNone: () -> Unit,
            isAttyCheckVisible: Boolean,
            callbackAtty: () -> Unit,
            isDeanCheckVisible: Boolean,
            callbackDean: () -> Unit,
            isProfCheckVisible: Boolean,
            callbackProf: () -> Unit,
            isMisterCheckVisible: Boolean,
            callbackMister: () -> Unit,
            isMistersCheckVisible: Boolean,
            callbackMisters: () -> Unit,
            isMissCheckVisible: Boolean,
            callbackMiss: () -> Unit,
        ): PrefixSelectorBottomSheetFragment {

            // The bundle is empty, so the attached arguments hold none of the flags or callbacks;
            // those exist only in the instance fields set below.
            val args = Bundle().apply {}

            return PrefixSelectorBottomSheetFragment().apply {
                this.arguments = args
                this.isNoneCheckVisible = isNoneCheckVisible
                this.callbackNone = callbackNone
                this.isAttyCheckVisible = isAttyCheckVisible
                this.callbackAtty = callbackAtty
                this.isDeanCheckVisible = isDeanCheckVisible
                this.callbackDean = callbackDean
                this.isProfCheckVisible = isProfCheckVisible
                this.callbackProf = callbackProf
                this.isMisterCheckVisible = isMisterCheckVisible
                this.callbackMister = callbackMister
                this.isMistersCheckVisible = isMistersCheckVisible
                this.callbackMisters = callbackMisters
                this.isMissCheckVisible = isMissCheckVisible
                this.callbackMiss = callbackMiss
            }
        }
    }
}
