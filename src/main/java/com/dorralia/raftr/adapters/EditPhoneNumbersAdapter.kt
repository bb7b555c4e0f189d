/*
 * Lists phone numbers as plain text rows, with the number as title and the type as subtitle. A tap
 * becomes an EditPhoneClickEvent for that phone on the app's event bus, so whichever screen
 * listens does the editing.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.profile.Phone
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.events.userprofile.EditPhoneClickEvent
import com.dorralia.raftr.utils.BusProvider

/** The phone numbers on the profile being edited; a tap opens that number for editing. */
class EditPhoneNumbersAdapter(
    private val context: Context,
    phones: List<Phone>?,
) : RecyclerView.Adapter<EditPhoneNumbersAdapter.PhoneViewHolder>() {
    /**
     * A null list shows as zero rows.
     */
    private val phones = phones.orEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PhoneViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: PhoneViewHolder, position: Int) {
        val phone = phones[position]
        with(holder.binding) {
            // The shared row layout has more parts than a phone needs, so they are hidden on every
            // bind.
            icon.visibility = View.GONE
            actionIcon.visibility = View.GONE
            checkbox.visibility = View.GONE
            title.text = phone.number
            subtitle.text = phone.type
            // The listener captures this bind's phone, so a recycled row posts the phone it now
            // shows.
            root.setOnClickListener { BusProvider.getInstance().post(EditPhoneClickEvent(phone)) }
        }
    }

    override fun getItemCount() = phones.size

    class PhoneViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
