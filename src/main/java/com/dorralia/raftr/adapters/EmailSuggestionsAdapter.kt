/*
 * Shows each community domain as a row. A tap rewrites the email field found in the same window so
 * it keeps what was typed before any "@" and ends with that domain.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.ItemTextRowBinding

/**
 * The community's email domains, offered while the typed address has no domain yet. A tap
 * completes the address in the screen's email field with that domain.
 */
class EmailSuggestionsAdapter(domains: List<String>?) :
    RecyclerView.Adapter<EmailSuggestionsAdapter.DomainViewHolder>() {
    private val domains = domains.orEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        DomainViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: DomainViewHolder, position: Int) {
        // Always exactly one leading "@": "mail.test" and "@mail.test" both become "@mail.test".
        val domain = "@" + domains[position].removePrefix("@")
        with(holder.binding) {
            icon.visibility = View.GONE
            subtitle.visibility = View.GONE
            actionIcon.visibility = View.GONE
            checkbox.visibility = View.GONE
            title.text = domain
            root.setOnClickListener {
                // The field is found through the window's root view, not the list; without an
                // email_input view the tap does nothing.
                val emailInput = root.rootView.findViewById<EditText>(R.id.email_input) ?: return@setOnClickListener
                val user = emailInput.text.toString().substringBefore("@")
                emailInput.setText(user + domain)
                // The cursor goes to the end so typing continues after the domain.
                emailInput.setSelection(emailInput.text.length)
            }
        }
    }

    override fun getItemCount() = domains.size

    class DomainViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
