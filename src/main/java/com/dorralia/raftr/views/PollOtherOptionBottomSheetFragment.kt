/*
 * Collects the text of a voter's own option for a poll, optionally with a photo, and posts it on
 * the event bus. The photo buttons post requests on the bus, and a cropped image comes back as
 * UpdateCroppedThumbnailEvent, which this subscribed sheet stores as media and previews. Submit
 * posts CreateCustomOptionEvent with the poll, the trimmed text, the media and the raft, and then
 * closes. The sheet registers with the bus in onViewCreated and unregisters in onDestroyView.
 */
package com.dorralia.raftr.views

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.databinding.FragmentPollOtherOptionBottomSheetBinding
import com.dorralia.raftr.events.posts.CreateCustomOptionEvent
import com.dorralia.raftr.events.posts.SelectImageCustomOptionEvent
import com.dorralia.raftr.events.posts.TakePhotoCustomOptionEvent
import com.dorralia.raftr.events.userprofile.UpdateCroppedThumbnailEvent
import com.dorralia.raftr.utils.BusProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bumptech.glide.Glide
import com.squareup.otto.Subscribe

/**
 * Lets a voter add their own option to [poll] (by [author]); options still awaiting review are
 * listed so they are not suggested twice. A photo taken or picked comes back cropped from the
 * activity (UpdateCroppedThumbnailEvent). Submitting posts CreateCustomOptionEvent.
 */
class PollOtherOptionBottomSheetFragment(
    private val author: Profile = Profile(),
    private val poll: Poll = Poll(),
    private val pendingOptions: List<PollOptionRest>? = null,
    private val raft: Raft? = null,
) : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentPollOtherOptionBottomSheetBinding
    /**
     * Null until a cropped photo arrives. It is submitted as it stands, so an option can have no
     * image.
     */
    private var media: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPollOtherOptionBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has lost its poll, so it closes at once.
        if (savedInstanceState != null) {
            dismiss()
            return
        }
        // Pending options with null text are dropped before they are listed or compared.
        val pending = pendingOptions.orEmpty().mapNotNull { it.text }
        binding.pendingOptions.visibility = if (pending.isEmpty()) View.GONE else View.VISIBLE
        // The texts are joined with commas, so two pending options read as Pizza, Tacos.
        binding.pendingOptions.text = getString(R.string.already_suggested, pending.joinToString(", "))

        // Submit stays disabled until the input holds text that, once trimmed and compared without
        // regard to case, is not already pending. With Pizza pending, typing " pizza " keeps the
        // button disabled.
        binding.submitButton.isEnabled = false
        binding.optionInput.doAfterTextChanged { text ->
            val option = text?.toString()?.trim().orEmpty()
            binding.submitButton.isEnabled = option.isNotEmpty() && pending.none { it.equals(option, ignoreCase = true) }
        }
        binding.takePhotoButton.setOnClickListener { BusProvider.getInstance().post(TakePhotoCustomOptionEvent()) }
        binding.selectPhotoButton.setOnClickListener { BusProvider.getInstance().post(SelectImageCustomOptionEvent()) }
        // Registration comes after the early return, so a recreated sheet never subscribes.
        BusProvider.getInstance().register(this)
        binding.submitButton.setOnClickListener {
            BusProvider.getInstance().post(CreateCustomOptionEvent(poll, binding.optionInput.text.toString().trim(), media, raft))
            dismiss()
        }
    }

    @Subscribe
    fun onPhotoCropped(event: UpdateCroppedThumbnailEvent) {
        media = event.uri
        // Glide.with(this) ties the image load to this fragment's lifecycle.
        Glide.with(this).load(event.uri).into(binding.optionImage)
        binding.optionImage.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        BusProvider.unregister(this)
        super.onDestroyView()
    }
}
