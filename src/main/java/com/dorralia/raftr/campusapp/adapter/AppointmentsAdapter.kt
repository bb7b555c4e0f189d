package com.dorralia.raftr.campusapp.adapter

import android.content.Context
import androidx.core.view.isVisible
import com.dorralia.raftr.campusapp.Appointment
import com.dorralia.raftr.databinding.ItemCampusRowBinding
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Advisor appointments. [showLocation] adds the place under the date (the detail screen); the
 * profile widget leaves it out. Dates follow the profile's [dateFormat] ("eu" puts the day first).
 */
class AppointmentsAdapter(
    private val showLocation: Boolean = true,
    onItemClick: (Appointment) -> Unit,
    @Suppress("unused") context: Context,
    dateFormat: String?
) : CampusRowAdapter<Appointment>(onItemClick) {

    private val dateFormatter = SimpleDateFormat(
        if (dateFormat == "eu") "dd/MM/yyyy h:mm a" else "MM/dd/yyyy h:mm a", Locale.getDefault()
    )

    override fun bind(binding: ItemCampusRowBinding, item: Appointment) {
        binding.title.text = item.type
        binding.subtitle.text = item.dateTime?.let { dateFormatter.format(it) }
        binding.detail.isVisible = showLocation
        binding.detail.text = item.location
    }
}
