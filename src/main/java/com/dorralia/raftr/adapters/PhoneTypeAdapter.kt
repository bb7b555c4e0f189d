/*
 * Shows a list of phone type strings in a RecyclerView, one text view per row. The row whose text
 * equals selected is drawn in the primary color at the phone_type_selected size, and every other
 * row is drawn in grey at the default size. Tapping a row posts a StringItemSelectedEvent with its
 * text on the shared bus instead of changing selected here.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.ItemPhoneTypeBinding
import com.dorralia.raftr.events.search.StringItemSelectedEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class PhoneTypeAdapter(
    private val context: Context,
    private val list: List<String>
): RecyclerView.Adapter<PhoneTypeAdapter.PhoneTypeViewHolder>() {

    /**
     * Read only while binding, so a new value shows on a row only after that row is rebound.
     */
    var selected: String = ""

    class PhoneTypeViewHolder(val binding: ItemPhoneTypeBinding)
        : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneTypeViewHolder =
        PhoneTypeViewHolder(ItemPhoneTypeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: PhoneTypeViewHolder, position: Int) {
        with (list[position]) {
            holder.binding.root.text = this

            // This adapter never updates selected itself, so the highlight moves only after
            // selected is changed and the rows are rebound.
            holder.itemView.setOnClickListener { BusProvider.getInstance().post(StringItemSelectedEvent(this)) }

            if (selected == this) {
                ThemeUtils.setTextColor(holder.binding.root, ColorHelper.getPrimaryColor())
                holder.binding.root.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.phone_type_selected))
            } else {
                holder.binding.root.setTextColor(ContextCompat.getColor(holder.binding.root.context, R.color.input_message_grey))
                holder.binding.root.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.binding.root.context.resources.getDimension(R.dimen.phone_type_default))
            }
        }
    }

    override fun getItemCount() = list.size

}
