/*
 * Feeds a mutable list of Profile items into UserWithFollowViewHolder rows and hands each holder
 * the viewer's profile and the follow callback. Callers fill it with updateList and, after a
 * follow change, call refreshItem so that row is bound again with its updated flag.
 */
package com.dorralia.raftr.reactionsdialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemUserWithFollowBinding

class UsersWithFollowAdapter(
    private val ownProfile: Profile,
    private val followClickCallback: (Profile, Boolean, Int) -> Unit
) : RecyclerView.Adapter<UsersWithFollowAdapter.BaseViewHolder<*>>() {

    private var list: ArrayList<Profile> = arrayListOf()

    companion object {
        private const val TYPE_USER = 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            // getItemViewType only ever returns TYPE_USER, so the throwing branch is reached only
            // if that changes.
            TYPE_USER -> {
                val userBinding = ItemUserWithFollowBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                UserWithFollowViewHolder(ownProfile, followClickCallback, userBinding)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        when (holder) {
            is UserWithFollowViewHolder -> holder.bind(list[position])
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Appends by default: with 3 items, passing 2 gives 5, and with clearList true it gives 2.
     * Every call redraws all rows.
     */
    fun updateList(items: List<Profile>, clearList: Boolean = false) {
        if (clearList) {
            list.clear()
        }
        list.addAll(items)
        notifyDataSetChanged()
    }

    fun refreshItem(position: Int) {
        notifyItemChanged(position)
    }

    override fun getItemViewType(position: Int): Int {
        return TYPE_USER
    }

    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }
}
