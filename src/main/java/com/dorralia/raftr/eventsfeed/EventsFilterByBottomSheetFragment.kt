/*
 * Bottom sheet that lets the user pick one of three event filters. The caller passes the current
 * filter id and a callback through newInstance. setupUi shows a check mark next to the current
 * option. Tapping an option sends that option's id to the callback and closes the sheet.
 */
package com.dorralia.raftr.eventsfeed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentEventsFilterByBinding

class EventsFilterByBottomSheetFragment : BottomSheetDialogFragment() {

    private lateinit var binding: FragmentEventsFilterByBinding
    /**
     * A null value means no filter is set, and setupUi then checks My Community by default.
     */
    private var filterBy: Int? = null
    /**
     * Set only by newInstance and not stored in the arguments, so an instance recreated by the
     * framework starts without it.
     */
    private lateinit var callbackFilterBy: (Int) -> Unit

    /**
     * The id values are the ints that newInstance takes and that the callback receives.
     */
    enum class EventsFilterType(val id: Int) {
        MY_RAFTS(0),
        MY_COMMUNITY(1),
        MY_SCHEDULE(2)
    }

    companion object {
        /**
         * The bundle stays empty; both values live only in fields of this instance.
         */
        fun newInstance(filterBy: Int, callbackFilterBy: (Int) -> Unit): EventsFilterByBottomSheetFragment {
            val bundle = Bundle()

            return EventsFilterByBottomSheetFragment().apply {
                this.filterBy = filterBy
                this.callbackFilterBy = callbackFilterBy
                arguments = bundle
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentEventsFilterByBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a callback a tap would have nothing to call, so the sheet closes at once.
        if (!::callbackFilterBy.isInitialized) {
            dismiss()
            return
        }
        setupUi()
    }

    private fun setupUi() {
        filterBy?.apply {
            // An id that matches none of the three leaves every check mark hidden.
            when (this) {
                EventsFilterType.MY_COMMUNITY.id -> {
                    binding.myCommunityCheck.visibility = View.VISIBLE
                }
                EventsFilterType.MY_RAFTS.id -> {
                    binding.myRaftsCheck.visibility = View.VISIBLE
                }
                EventsFilterType.MY_SCHEDULE.id -> {
                    binding.myScheduleCheck.visibility = View.VISIBLE
                }
            }

        } ?: run {
            binding.myCommunityCheck.visibility = View.VISIBLE
        }

        // Each option reports its own id first and only then dismisses the sheet.
        binding.myCommunityOption.setOnClickListener {
            callbackFilterBy(EventsFilterType.MY_COMMUNITY.id)
            dismiss()
        }

        binding.myRaftsOption.setOnClickListener {
            callbackFilterBy(EventsFilterType.MY_RAFTS.id)
            dismiss()
        }

        binding.myScheduleOption.setOnClickListener {
            callbackFilterBy(EventsFilterType.MY_SCHEDULE.id)
            dismiss()
        }


    }
}
