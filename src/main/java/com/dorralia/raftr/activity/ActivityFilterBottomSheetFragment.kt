/*
 * Shows a bottom sheet where the user picks one of four activity filters, and reports the choice
 * through a callback. The caller builds it with newInstance, which stores the current filter id
 * and the callback in fields. onViewCreated then checks that the callback is present, shows a
 * check mark next to the current filter, and wires each option so that it sends its id and closes
 * the sheet.
 */
package com.dorralia.raftr.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentActivityFilterByBinding

class ActivityFilterBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Current filter id from newInstance; setupUi matches it against the ActivityType ids to pick
     * the visible check mark.
     */
    private var filterBy: Int? = null
    /**
     * Set only through newInstance; a sheet without it (one recreated by the system) closes at
     * once.
     */
    private lateinit var callbackFilterBy: (Int) -> Unit

    /**
     * These ids are both what the callback receives and what filterBy is compared with; for
     * example, tapping the posts option sends 2.
     */
    enum class ActivityType(val id: Int) {
        ALL(0), INTERACTIONS(1), POSTS(2), EVENTS(3)
    }

    private lateinit var binding: FragmentActivityFilterByBinding

    companion object {
        fun newInstance(
            filterBy: Int,
            callbackFilterBy: (Int) -> Unit
        ) = ActivityFilterBottomSheetFragment().apply {
            this.filterBy = filterBy
            this.callbackFilterBy = callbackFilterBy

            arguments = Bundle().apply {

            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container:
        ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentActivityFilterByBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Done before setupUi, because a click listener calling an uninitialized callback would
        // throw.
        if (!::callbackFilterBy.isInitialized) {
            dismiss()
            return
        }
        setupUi()
    }

    private fun setupUi() {
        // With null, ALL gets the check mark; an id outside 0–3 matches no branch, so no check
        // mark shows.
        if (filterBy != null) {
            when (filterBy) {
                ActivityType.ALL.id -> binding.allActivityCheck.visibility = View.VISIBLE
                ActivityType.INTERACTIONS.id -> binding.myInteractionsCheck.visibility = View.VISIBLE
                ActivityType.POSTS.id -> binding.myPostsCheck.visibility = View.VISIBLE
                ActivityType.EVENTS.id -> binding.myEventsCheck.visibility = View.VISIBLE
            }
        } else {
            binding.allActivityCheck.visibility = View.VISIBLE
        }

        // Each option calls the callback before dismissing, so the caller gets the id while the
        // sheet is still attached.
        binding.allActivityOption.setOnClickListener {
            callbackFilterBy.invoke(ActivityType.ALL.id)
            dismiss()
        }

        binding.myInteractionsOption.setOnClickListener {
            callbackFilterBy.invoke(ActivityType.INTERACTIONS.id)
            dismiss()
        }

        binding.myPostsOption.setOnClickListener {
            callbackFilterBy.invoke(ActivityType.POSTS.id)
            dismiss()
        }

        binding.myEventsOption.setOnClickListener {
            callbackFilterBy.invoke(ActivityType.EVENTS.id)
            dismiss()
        }
    }

}
