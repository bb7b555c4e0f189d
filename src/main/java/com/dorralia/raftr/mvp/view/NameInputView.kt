/*
 * Collects a first name, a last name and an optional class year on one activity screen, and posts
 * them as NameConfirmedEvent when Next passes validation. The input views are looked up when the
 * object is built, so the activity's layout must already be set by then. initView sets the title,
 * shows or hides the class year field and wires Back and Next. The show*Error methods are public,
 * so callers can also put messages on the two name warnings.
 */
package com.dorralia.raftr.mvp.view

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.ActivityView
import com.dorralia.raftr.base.BaseActivity
import com.squareup.otto.Bus

/**
 * The name step of sign-up (or of completing a profile): first and last name and, for the
 * communities that ask for it, the class year. Next posts [NameConfirmedEvent].
 */
class NameInputView(activity: BaseActivity, bus: Bus) : ActivityView(activity, bus) {

    /**
     * classYear is null when the field is blank or is not a whole number.
     */
    class NameConfirmedEvent(val firstName: String, val lastName: String, val classYear: Int?)

    private val firstNameInput: EditText = activity.findViewById(R.id.first_name_input)
    private val lastNameInput: EditText = activity.findViewById(R.id.last_name_input)
    private val classYearInput: EditText = activity.findViewById(R.id.class_year_input)
    private val firstNameWarning: TextView = activity.findViewById(R.id.first_name_warning)
    private val lastNameWarning: TextView = activity.findViewById(R.id.last_name_warning)

    fun initView(community: Community?, askClassYear: Boolean) {
        activity.findViewById<TextView>(R.id.name_input_title).text =
            community?.displayName ?: activity.getString(R.string.name)
        classYearInput.visibility = if (askClassYear) View.VISIBLE else View.GONE
        activity.findViewById<View>(R.id.back_button).setOnClickListener { activity.onBackPressed() }
        activity.findViewById<View>(R.id.next_button).setOnClickListener { onNextClicked() }
    }

    fun setName(firstName: String?, lastName: String?) {
        firstNameInput.setText(firstName)
        lastNameInput.setText(lastName)
    }

    private fun onNextClicked() {
        // Both warnings are cleared first, so a message from an earlier attempt does not stay once
        // that field is filled.
        firstNameWarning.visibility = View.GONE
        lastNameWarning.visibility = View.GONE
        val firstName = firstNameInput.text.toString().trim()
        val lastName = lastNameInput.text.toString().trim()
        // Fields are checked in order and the method returns at the first empty one, so at most
        // one warning shows per tap.
        if (firstName.isEmpty()) return showFirstNameError(activity.getString(R.string.field_required))
        if (lastName.isEmpty()) return showLastNameError(activity.getString(R.string.field_required))
        // The class year text is read even when the field is hidden: "" or "2x" gives null, and
        // "12" gives 12.
        bus.post(NameConfirmedEvent(firstName, lastName, classYearInput.text.toString().toIntOrNull()))
    }

    fun showFirstNameError(message: String?) {
        firstNameWarning.text = message
        firstNameWarning.visibility = View.VISIBLE
    }

    fun showLastNameError(message: String?) {
        lastNameWarning.text = message
        lastNameWarning.visibility = View.VISIBLE
    }
}
