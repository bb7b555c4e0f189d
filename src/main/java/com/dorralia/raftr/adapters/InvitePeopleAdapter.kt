/*
 * Shows people who can be invited, each with a check box, and keeps the chosen people apart from
 * the rows shown. Choices are stored by pk in the order they were made, so addUsers and reset
 * change only the rows. Checking or unchecking a row posts a UserSelectionEvent on the bus, and so
 * does choosing someone ahead of time, while removeSelectedUser only drops the choice and redraws.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemProfileRowBinding
import com.dorralia.raftr.mvp.presenter.fragment.InvitePeoplePresenter
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * People who can be invited, each with a check box. Checking or unchecking someone posts
 * UserSelectionEvent; the selection survives new searches ([reset] only clears the list).
 */
class InvitePeopleAdapter(
    private val context: Context,
    users: List<Profile>,
) : RecyclerView.Adapter<InvitePeopleAdapter.UserViewHolder>() {
    private val users = users.toMutableList()
    /**
     * Keyed by pk, so the same person showing up again in a later search is recognized as chosen;
     * a person without a pk can never be chosen.
     */
    private val selected = linkedMapOf<Int, Profile>()

    /** The pks of the people chosen so far, in the order they were chosen. */
    val selectedUsers: List<Int>
        get() = selected.keys.toList()

    fun addUsers(more: List<Profile>?) {
        // A null page counts as empty, so the inserted range is then zero rows.
        val fresh = more.orEmpty()
        val start = users.size
        users.addAll(fresh)
        notifyItemRangeInserted(start, fresh.size)
    }

    /** Chooses [user] ahead of time (the person the invite started from). */
    fun addSelectedUser(user: Profile) {
        val pk = user.pk ?: return
        // Choosing someone who is already chosen does nothing and posts no second event.
        if (selected.containsKey(pk)) return
        selected[pk] = user
        notifyDataSetChanged()
        BusProvider.getInstance().post(InvitePeoplePresenter.UserSelectionEvent(user, true))
    }

    fun removeSelectedUser(user: Profile?) {
        val pk = user?.pk ?: return
        // Redraws only when someone was actually removed, and posts no event.
        if (selected.remove(pk) != null) notifyDataSetChanged()
    }

    fun reset() {
        users.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        UserViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = users[position]
        with(holder.binding) {
            loadUsingSharp(user.profileImage?.url, userImage, R.dimen.sharp_square_profile_size, context)
            userName.text = user.name
            userSubtitle.visibility = View.GONE
            actionButton.visibility = View.GONE
            secondaryButton.visibility = View.GONE
            // The old listener is detached before isChecked is set; otherwise restoring the state
            // of a recycled row would fire the listener of the person that row showed before.
            checkbox.setOnCheckedChangeListener(null)
            checkbox.isChecked = selected.containsKey(user.pk)
            checkbox.setOnCheckedChangeListener { _, isChecked ->
                val pk = user.pk ?: return@setOnCheckedChangeListener
                if (isChecked) selected[pk] = user else selected.remove(pk)
                BusProvider.getInstance().post(InvitePeoplePresenter.UserSelectionEvent(user, isChecked))
            }
            // A row tap goes through toggle, so it reaches the check box listener and records the
            // choice the same way a direct check does.
            root.setOnClickListener { checkbox.toggle() }
        }
    }

    override fun getItemCount() = users.size

    class UserViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)
}
