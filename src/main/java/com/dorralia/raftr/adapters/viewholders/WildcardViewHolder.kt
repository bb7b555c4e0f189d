package com.dorralia.raftr.adapters.viewholders

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R

/** A search result row (wildcard_item) whose content layout is inflated into [dynamicLayout] per result kind. */
class WildcardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val dynamicLayout: LinearLayout = itemView.findViewById(R.id.dynamic_layout)
}
