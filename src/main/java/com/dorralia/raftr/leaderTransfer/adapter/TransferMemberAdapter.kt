/*
 * Backs a RecyclerView of profiles in which at most one profile is marked as selected. Rows are
 * added with updateList or dropped with clear. A row click only reports its position and profile
 * to the constructor callback. The highlight moves only when selectUser is called. Binding marks a
 * row as selected when its pk equals the stored selection's pk.
 */
package com.dorralia.raftr.leaderTransfer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.TransferMemberItemBinding

class TransferMemberAdapter(
    private val clickCallback: (position: Int, profile: Profile) -> Unit
) : RecyclerView.Adapter<TransferMemberAdapter.BaseViewHolder<*>>() {

  private var list: ArrayList<Profile> = arrayListOf()
  /**
   * Matched by pk when binding, but located by list.indexOf (equality) in selectUser.
   */
  private var selected: Profile? = null

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> =
      when (viewType) {
        TYPE_USER ->
            TransferMemberViewHolder(
                clickCallback,
                TransferMemberItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false))
        else -> throw IllegalArgumentException("Invalid view type")
      }

  override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
    val item = list[position]
    when (holder) {
      is TransferMemberViewHolder -> {
        holder.bind(item, selected?.pk == item.pk)
      }
    }
  }

  override fun getItemViewType(position: Int): Int = TYPE_USER

  override fun getItemCount(): Int = list.size

  /**
   * Appends after the current rows unless clearList is set. For example, 3 rows plus 2 new items
   * give an insert at index 3 for 2 rows. With clearList set, rows 0 to 2 are removed first, then
   * the 2 items are inserted at 0.
   */
  fun updateList(items: List<Profile>, clearList: Boolean = false) {
    if (clearList) {
      val removed = list.size
      list.clear()
      notifyItemRangeRemoved(0, removed)
    }
    val insertIndex = list.size
    list.addAll(items)
    notifyItemRangeInserted(insertIndex, items.size)
  }

  fun clear() {
    list.clear()
    notifyDataSetChanged()
  }

  fun selectUser(position: Int, profile: Profile) {
    // -1 when nothing was selected or the old profile is no longer in the list, so there is no old
    // row to refresh.
    val oldSelected = selected?.let { list.indexOf(it) } ?: -1
    selected = profile
    // Trusts the caller's position, so it must match the profile's current index.
    notifyItemChanged(position)
    if (oldSelected >= 0) {
      notifyItemChanged(oldSelected)
    }
  }

  abstract class BaseViewHolder<in T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: T, isSelected: Boolean)
  }

  companion object {
    private const val TYPE_USER = 0
  }
}
