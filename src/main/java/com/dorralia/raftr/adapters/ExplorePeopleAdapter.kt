/*
 * Shows people as cards built from one layout and one holder type. When showInviteFriends is on,
 * one extra card follows them, using the same layout with a fixed icon and text. The view type
 * only picks which of the two bind paths runs, and addPeople appends later pages.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemExplorePersonBinding
import com.dorralia.raftr.events.explore.OpenExploreProfileEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * People as picture cards; a tap opens the profile. With [showInviteFriends], a last card offers
 * to find friends through [callbackFindFriends].
 */
class ExplorePeopleAdapter(
    private val context: Context,
    people: List<Profile>?,
    private val callbackFindFriends: (() -> Unit)? = null,
) : ExploreMutableAdapter() {
    /**
     * A copy, so appending pages leaves the caller's list alone.
     */
    private val people = people.orEmpty().toMutableList()

    var showInviteFriends = false
        set(value) {
            field = value
            // The item count changes by one, so everything is refreshed.
            notifyDataSetChanged()
        }

    /**
     * The position just past the people: with 3 people the invite card is position 3, and it
     * exists only when getItemCount adds it.
     */
    override fun getItemViewType(position: Int) = if (position == people.size) INVITE else PERSON

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        PersonViewHolder(ItemExplorePersonBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val binding = (holder as PersonViewHolder).binding
        if (getItemViewType(position) == INVITE) {
            binding.personImage.setImageResource(R.drawable.ic_add_solid)
            binding.personName.setText(R.string.find_friends)
            binding.root.setOnClickListener { callbackFindFriends?.invoke() }
            return
        }
        val person = people[position]
        loadUsingSharp(person.profileImage?.url, binding.personImage, R.dimen.sharp_square_profile_size, context)
        binding.personName.text = person.name
        binding.root.setOnClickListener { BusProvider.getInstance().post(OpenExploreProfileEvent(person)) }
    }

    override fun getItemCount() = people.size + if (showInviteFriends) 1 else 0

    override fun addPeople(people: List<Profile>) {
        val start = this.people.size
        this.people.addAll(people)
        // New people go in where the invite card was, and that card moves to after them.
        notifyItemRangeInserted(start, people.size)
    }

    class PersonViewHolder(val binding: ItemExplorePersonBinding) : RecyclerView.ViewHolder(binding.root)

    private companion object {
        const val PERSON = 0
        const val INVITE = 1
    }
}
