/*
 * Fills the shared campus row for each advisor: the full name as title, the email as subtitle, and
 * email and phone icon buttons that show only when that contact is known. Tapping the row goes
 * through the base adapter to onAdvisorClick.
 */
package com.dorralia.raftr.campusapp.adapter

import androidx.core.view.isVisible
import com.dorralia.raftr.R
import com.dorralia.raftr.campusapp.Advisor
import com.dorralia.raftr.campusapp.advisordetail.getPhone
import com.dorralia.raftr.databinding.ItemCampusRowBinding

/** The student's advisors, each with email and phone shortcuts when known. */
class AdvisorsAdapter(
    onAdvisorClick: (Advisor) -> Unit,
    private val onEmailClick: (String) -> Unit,
    private val onPhoneClick: (String) -> Unit
) : CampusRowAdapter<Advisor>(onAdvisorClick) {

    override fun bind(binding: ItemCampusRowBinding, item: Advisor) {
        // listOfNotNull skips missing names, so a first name with no last name gives just the
        // first name, and no names gives an empty title.
        binding.title.text = listOfNotNull(item.firstName, item.lastName).joinToString(" ")
        binding.subtitle.text = item.email

        val email = item.email
        binding.action1.isVisible = !email.isNullOrEmpty()
        binding.action1.setImageResource(R.drawable.ic_notification_email_solid)
        binding.action1.setOnClickListener { if (!email.isNullOrEmpty()) onEmailClick(email) }

        val phone = getPhone(item)
        binding.action2.isVisible = phone.isNotEmpty()
        binding.action2.setImageResource(R.drawable.ic_phone_solid)
        binding.action2.setOnClickListener { onPhoneClick(phone) }
    }
}
