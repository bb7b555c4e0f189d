/*
 * Lists the content the user can create as rows in a bottom sheet. newInstance stores the
 * community list, raft, room and contextual values in fields. onViewCreated sets the title and
 * adds one row per choice. Each row calls send, which closes the sheet and then posts the matching
 * event on the shared bus with the values that event takes. updateActiveCommunity can be called
 * again later to retitle the sheet.
 */
package com.dorralia.raftr.globalCreate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.dorralia.raftr.events.newpost.DialogCreateAnnouncementEvent
import com.dorralia.raftr.events.newpost.DialogCreateChecklistEvent
import com.dorralia.raftr.events.newpost.DialogCreateDirectoryEvent
import com.dorralia.raftr.events.newpost.DialogCreateEvent
import com.dorralia.raftr.events.newpost.DialogCreateGuideEvent
import com.dorralia.raftr.events.newpost.DialogCreatePollEvent
import com.dorralia.raftr.events.newpost.DialogCreatePostEvent
import com.dorralia.raftr.events.newpost.DialogCreateVirtualTourEvent
import com.dorralia.raftr.events.createraft.StartCreateRaftEvent
import com.dorralia.raftr.events.home.StartCreateChannelEvent
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.views.addOptionRow
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.core.context.GlobalContext

/**
 * What the user can create from the create button, in the active community (or in the given
 * raft or room): each choice posts the event that starts that composer, carrying the screen's
 * context. Rafts are created only outside a raft or room.
 */
class GlobalCreateBottomSheetDialog : BottomSheetDialogFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; updateActiveCommunity and
     * onViewCreated return early while it is null.
     */
    private var binding: FragmentOptionsBottomSheetBinding? = null
    /**
     * Set only by newInstance; a null list leaves the generic create title in place.
     */
    private var communities: List<Community>? = null
    private var room: Room? = null
    private var raft: Raft? = null
    /**
     * These three contextual values are passed unchanged into every composer event except the
     * announcement and channel events.
     */
    private var contextualFlag: Boolean? = null
    private var contextualType: String? = null
    private var contextualBookmark: Boolean? = null
    /**
     * Passed only to the post, event and poll events.
     */
    private var createContext: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val sheet = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        binding = sheet
        return sheet.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView has set binding, so the title is filled before the rows are
        // added.
        updateActiveCommunity()
        val options = binding?.optionsContainer ?: return
        options.addOptionRow(getString(R.string.create_post)) {
            // The post event takes two further values, which are always null from this sheet.
            send(DialogCreatePostEvent(raft, createContext, null, null, contextualFlag, contextualType, contextualBookmark))
        }
        options.addOptionRow(getString(R.string.create_event)) {
            // Only the event and channel rows also pass the room.
            send(DialogCreateEvent(raft, room, createContext, contextualFlag, contextualType, contextualBookmark))
        }
        options.addOptionRow(getString(R.string.create_poll)) {
            send(DialogCreatePollEvent(raft, createContext, contextualFlag, contextualType, contextualBookmark))
        }
        // The announcement event takes only the raft.
        options.addOptionRow(getString(R.string.create_announcement)) { send(DialogCreateAnnouncementEvent(raft)) }
        options.addOptionRow(getString(R.string.checklist)) {
            send(DialogCreateChecklistEvent(raft, contextualFlag, contextualType, contextualBookmark))
        }
        options.addOptionRow(getString(R.string.guide)) {
            send(DialogCreateGuideEvent(raft, contextualFlag, contextualType, contextualBookmark))
        }
        options.addOptionRow(getString(R.string.directory)) {
            send(DialogCreateDirectoryEvent(raft, contextualFlag, contextualType, contextualBookmark))
        }
        options.addOptionRow(getString(R.string.virtual_tour)) {
            send(DialogCreateVirtualTourEvent(raft, contextualFlag, contextualType, contextualBookmark))
        }
        options.addOptionRow(getString(R.string.create_channel)) { send(StartCreateChannelEvent(raft, room)) }
        // The raft row is added only when neither a raft nor a room was given.
        if (raft == null && room == null) {
            options.addOptionRow(getString(R.string.create_raft)) { send(StartCreateRaftEvent()) }
        }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    private fun send(event: Any) {
        // The sheet is dismissed first, so it is already closing when bus subscribers react to the
        // event.
        dismiss()
        BusProvider.getInstance().post(event)
    }

    /** Shows which community new content goes to, after the active community changed. */
    fun updateActiveCommunity() {
        val title = binding?.sheetTitle ?: return
        // RaftrData is fetched from Koin on every call, so the title follows whatever community is
        // active at that moment.
        val activePk = GlobalContext.get().get<RaftrData>().ownProfile?.activeCommunity?.pk
        // If communities is null, or none of them has the active pk, the plain create title is
        // shown.
        val community = communities?.firstOrNull { it.pk == activePk }
        // The display name is used when present, otherwise the community's name.
        title.text = community?.let { getString(R.string.create_in_community, it.displayName ?: it.name) }
            ?: getString(R.string.create)
    }

    companion object {
        fun newInstance(
            communities: List<Community>?,
            room: Room?,
            contextualFlag: Boolean?,
            contextualType: String?,
            contextualBookmark: Boolean?,
            raft: Raft?,
            resultFlag: Int?,
            createContext: String?,
            orderFlag: String?,
        ) = GlobalCreateBottomSheetDialog().apply {
            // The values are set directly on the new instance's fields rather than stored in
            // arguments.
            this.communities = communities
            this.room = room
            this.contextualFlag = contextualFlag
            this.contextualType = contextualType
            this.contextualBookmark = contextualBookmark
            this.raft = raft
            this.createContext = createContext
        }
    }
}
