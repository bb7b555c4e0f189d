/*
 * Shows a bottom sheet with three digest choices and reports the chosen id, together with the
 * preference, through a callback. onViewCreated first labels the everyHour, everyDay and everyWeek
 * views from the preference's options. It then wires each view to call the callback with id 2, 3
 * or 4 and dismiss the sheet. When options is null or empty, nothing is labelled and no listener
 * is set, so the layout's own text shows and taps do nothing.
 */
package com.dorralia.raftr.editnotificationsetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.databinding.FragmentDigestOptionsBottomSheetBinding

class DigestOptionsBottomSheetFragment(
    private val digestPreference: NotificationsPreference = NotificationsPreference(),
    private val digestCallback: ((pref: NotificationsPreference, id: Int) -> Unit)? = null
) :
    BottomSheetDialogFragment() {

    private lateinit var binding: FragmentDigestOptionsBottomSheetBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentDigestOptionsBottomSheetBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no callback, so it closes at once.
        if (digestCallback == null) {
            dismiss()
            return
        }
        digestPreference.options?.takeIf { it.isNotEmpty() }?.let {
            binding.apply {
                // Each option is [id, title]; ids 2, 3 and 4 are hourly, daily and weekly digests
                it.forEach {
                    // Each option needs at least two entries, and the id must arrive as a Double,
                    // so 3.0 becomes 3; an id of any other type throws ClassCastException.
                    val id = (it[0] as Double).toInt()
                    val title = it[1] as String
                    // Ids other than 2, 3 or 4 are skipped, and a later option with a repeated id
                    // overwrites the earlier title.
                    when (id) {
                        2 -> {
                            everyHour.text = title
                        }
                        3 -> {
                            everyDay.text = title
                        }
                        4 -> {
                            everyWeek.text = title
                        }
                    }
                }
                // Each listener passes back the same digestPreference instance it was given;
                // digestCallback is called directly because the early return above smart-casts it
                // to non-null.
                everyHour.setOnClickListener {
                    digestCallback(digestPreference, 2)
                    dismiss()
                }
                everyDay.setOnClickListener {
                    digestCallback(digestPreference, 3)
                    dismiss()
                }

                everyWeek.setOnClickListener {
                    digestCallback(digestPreference, 4)
                    dismiss()
                }
            }
        }
    }


}
