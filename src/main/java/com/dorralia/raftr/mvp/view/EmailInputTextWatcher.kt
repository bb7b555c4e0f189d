package com.dorralia.raftr.mvp.view

import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import com.dorralia.raftr.databinding.ActivityEmailInputBinding

/**
 * Follows the typed email: the clear button shows while there is text, the domain suggestions
 * while no domain is typed yet, and next is enabled only for a well-formed address.
 */
class EmailInputTextWatcher(
    private val binding: ActivityEmailInputBinding,
    @Suppress("UNUSED_PARAMETER") view: EmailInputView
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString().orEmpty()
        binding.clearEmailButton.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        binding.suggestionsList.visibility =
            if (text.isNotEmpty() && !text.contains("@")) View.VISIBLE else View.GONE
        binding.nextButton.isEnabled = Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches()
    }
}
