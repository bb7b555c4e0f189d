/*
 * Opens with its radio buttons and checkboxes set from currentPrivacy. On save it builds a
 * RaftPrivacy from them, passes it to onPrivacySelected and closes. Restrictions only disable
 * radio buttons. The contact box appears whenever at least one is disabled and sends its text
 * through onContactAdmins. Callbacks and options come in through the constructor, not through
 * saved state.
 */
package com.dorralia.raftr.raftComposer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftPrivacy
import com.dorralia.raftr.databinding.FragmentRaftPrivacyBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Picks a new raft's privacy: public (open), private (by request) or secret (invite only, hidden
 * from search), and what non-members may see. Where the community restricts private or secret
 * rafts (and the user is not pro), that choice is off and a message to the admins is offered.
 */
class RaftPrivacyBottomSheetFragment(
    private val onPrivacySelected: ((RaftPrivacy) -> Unit)? = null,
    private val onContactAdmins: ((String) -> Unit)? = null,
    private val isPro: Boolean = false,
    private val restrictPrivateRafts: Boolean = false,
    private val restrictSecretRafts: Boolean = false,
    private val currentPrivacy: RaftPrivacy = RaftPrivacy(Raft.MembershipType.OPEN, false, true, false, false)
) : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView; every later use comes after that call.
     */
    private lateinit var binding: FragmentRaftPrivacyBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentRaftPrivacyBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no callbacks, so it closes at once.
        if (onPrivacySelected == null) {
            dismiss()
            return
        }
        with(binding) {
            when {
                // The radio is picked by membership first. A non-open raft visible in search and
                // explore counts as private and any other as secret. For example, an invite-only
                // raft still visible in search selects private.
                currentPrivacy.membership == Raft.MembershipType.OPEN -> publicRadio.isChecked = true
                currentPrivacy.isVisibleSearchAndExplore -> privateRadio.isChecked = true
                else -> secretRadio.isChecked = true
            }
            // A pro user may pick either choice. Otherwise each community restriction disables its
            // own radio button.
            privateRadio.isEnabled = isPro || !restrictPrivateRafts
            secretRadio.isEnabled = isPro || !restrictSecretRafts
            // The contact box shows if either radio is disabled, e.g. pro false and
            // restrictSecretRafts true.
            contactContainer.visibility = if (privateRadio.isEnabled && secretRadio.isEnabled) View.GONE else View.VISIBLE
            membersVisible.isChecked = currentPrivacy.membersVisibleNonMembers
            messagesVisible.isChecked = currentPrivacy.messagesVisibleNonMembers
            postsVisible.isChecked = currentPrivacy.postsVisibleNonMembers

            contactButton.setOnClickListener {
                val message = contactMessage.text.toString()
                // Blank text sends nothing. After sending, the field is cleared but the sheet
                // stays open.
                if (message.isNotBlank()) {
                    onContactAdmins?.invoke(message)
                    contactMessage.setText("")
                }
            }
            saveButton.setOnClickListener {
                // Private is tested before secret. If neither is checked, the raft is open.
                val membership = when {
                    privateRadio.isChecked -> Raft.MembershipType.BY_REQUEST
                    secretRadio.isChecked -> Raft.MembershipType.INVITE_ONLY
                    else -> Raft.MembershipType.OPEN
                }
                // Visibility in search and explore is not a separate control: it is true for every
                // choice except secret.
                onPrivacySelected?.invoke(
                    RaftPrivacy(
                        membership,
                        membersVisible.isChecked,
                        !secretRadio.isChecked,
                        messagesVisible.isChecked,
                        postsVisible.isChecked
                    )
                )
                // The sheet closes only after the callback has run.
                dismiss()
            }
        }
    }
}
