/*
 * Fills the shared campus row for a student-information course, falling back when fields are
 * missing.
 */
package com.dorralia.raftr.campusapp.adapter

import com.dorralia.raftr.campusapp.SisCourse
import com.dorralia.raftr.databinding.ItemCampusRowBinding

class SisCourseAdapter(onItemClicked: (SisCourse) -> Unit) : CampusRowAdapter<SisCourse>(onItemClicked) {
    override fun bind(binding: ItemCampusRowBinding, item: SisCourse) {
        binding.title.text = item.name
        // With no short name, the term is shown instead.
        binding.subtitle.text = item.shortName ?: item.term
        // Empty days and a null time are each dropped before joining with a space, so a course
        // with neither gets a blank detail line.
        binding.detail.text = listOfNotNull(item.days.ifEmpty { null }, item.timeLocal).joinToString(" ")
    }
}
