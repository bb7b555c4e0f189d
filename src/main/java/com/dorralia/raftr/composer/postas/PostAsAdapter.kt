/*
 * Shows a list of Profile rows that this adapter only ever appends to. Each row is built by
 * PostAsViewHolder, is marked checked when its pk matches the fixed selected profile, and reports
 * taps through clickCallback.
 */
package com.dorralia.raftr.composer.postas

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemPostAsBinding

class PostAsAdapter(private val selected: Profile, private val clickCallback: (profile: Profile) -> Unit) :
    RecyclerView.Adapter<PostAsAdapter.BaseViewHolder<*>>() {

    /**
     * Starts empty, and updateList is the only method that fills it, so rows are appended and
     * never removed or replaced.
     */
    private var list = ArrayList<Profile>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            TYPE_ALIAS -> {
                val callback = clickCallback
                PostAsViewHolder(
                    callback,
                    ItemPostAsBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                )
            }

            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        when (holder) {
            is PostAsViewHolder -> holder.bind(list[position], selected)
        }
    }

    override fun getItemCount() = list.size

    fun updateList(newList: List<Profile>) {
        // Appends rather than replaces: with 3 rows held and 2 new profiles, start is 3 and
        // RecyclerView is told of 2 rows inserted at positions 3 and 4.
        val start = list.size
        list.addAll(newList)
        notifyItemRangeInserted(start, newList.size)
    }
    /**
     * Every position reports TYPE_ALIAS, so the else branch in onCreateViewHolder is reached only
     * for a view type this adapter never returns.
     */
    override fun getItemViewType(position: Int) = TYPE_ALIAS

    abstract class BaseViewHolder<in T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T, selected: Profile)
    }

    companion object {
        private const val TYPE_ALIAS = 0
    }

}
