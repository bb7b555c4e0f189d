/*
 * Lists the chat filters as option rows with the current one marked, and passes the tapped
 * filter's numeric id to callbackFilterBy before closing. Pending invites is shown only when
 * hasPendingInvites is true.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Which chat updates the home chat list shows. Pending invites is offered only when there are
 * some. The chosen filter's id goes to [callbackFilterBy].
 */
class HomeFilterByBottomSheetFragment(
    private val callbackFilterBy: (Int) -> Unit,
    private val currentFilter: Int?,
    private val hasPendingInvites: Boolean,
) : BottomSheetDialogFragment() {

    /**
     * Each entry pairs the id passed to the callback with its label string. Rows appear in
     * declaration order, so reordering the entries reorders the sheet.
     */
    enum class ChatFilterType(val id: Int, val label: Int) {
        ALL_CHAT_UPDATES(0, R.string.all_chat_updates),
        RAFT_CHANNELS(1, R.string.raft_channels),
        DIRECT_MESSAGES(2, R.string.direct_messages),
        GROUPS_MANAGED(3, R.string.groups_i_manage),
        PENDING_INVITES(4, R.string.pending_invites),
    }

    private lateinit var binding: FragmentOptionsBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.setText(R.string.filter_by)
        // A null currentFilter falls back to id 0, so all chat updates is marked. An id that
        // matches no entry, such as 9, leaves every row unmarked.
        val selected = currentFilter ?: ChatFilterType.ALL_CHAT_UPDATES.id
        ChatFilterType.values()
            .filter { it != ChatFilterType.PENDING_INVITES || hasPendingInvites }
            .forEach { type ->
                binding.optionsContainer.addOptionRow(getString(type.label), type.id == selected) {
                    callbackFilterBy(type.id)
                    dismiss()
                }
            }
    }
}
