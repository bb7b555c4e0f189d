/*
 * Renders one alert message row and its action button. bind shows the button only when the link,
 * after DataUtils.checkForScheme, passes URLUtil.isValidUrl. A tap calls the callback and switches
 * the row to an opened look. Because RecyclerView reuses holders, bind first restores defaults
 * captured when the holder was created.
 */
package com.dorralia.raftr.importantnudge.adapter

import android.view.View
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.ItemAlertMessageBinding
import com.dorralia.raftr.importantnudge.model.AlertMessage
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.ThemeUtils

class AlertMessageViewHolder(
    val callbackAction: (AlertMessage) -> Unit,
    val binding: ItemAlertMessageBinding)
    :AlertMessagesAdapter.BaseViewHolder<AlertMessage>(binding.root) {

    /**
     * Captured from the freshly inflated layout so that bind can undo the opened state a reused
     * holder may still carry from an earlier item.
     */
    private val defaultActionText: CharSequence = binding.actionButton.text
    private val defaultOpenedVisibility: Int = binding.openedButtonText.visibility

    /**
     * This runs once per holder, not per bind, so the check icon is applied only at creation;
     * bind restores the button tint, text and opened label.
     */
    init {
        ThemeUtils.setBackgroundTintListColor(binding.actionButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setTextColor(binding.openedButtonText, ColorHelper.getPrimaryColor())

        val checkDrawable = ContextCompat.getDrawable(binding.root.context, R.drawable.ic_check)
        ThemeUtils.tintResource(checkDrawable, ColorHelper.getPrimaryColor())
        binding.openedButtonText.setCompoundDrawablesWithIntrinsicBounds(null, null, checkDrawable, null)
    }

    override fun bind(item: AlertMessage) {
        binding.title.text = item.title
        binding.message.text = item.description

        // A null or empty link leaves this false, so the button stays hidden.
        var isValidUrl = false
        if (item.link.isNullOrEmpty() == false) {
            val urlChecked: String = DataUtils.checkForScheme(item.link)
            isValidUrl = URLUtil.isValidUrl(urlChecked)
        }

        // The reset runs before the visibility is set, so a row reused after a tap does not show
        // the opened label or blank text for a new item.
        binding.actionButton.text = defaultActionText
        binding.openedButtonText.visibility = defaultOpenedVisibility
        ThemeUtils.setBackgroundTintListColor(binding.actionButton, ColorHelper.getPrimaryColor())
        binding.actionButton.visibility = if (isValidUrl) View.VISIBLE else View.GONE
        // The listener is replaced on every bind and captures this item and its URL result; a tap
        // clears the text, shows the opened label and sets the tint to the ten-percent variant of
        // the primary color.
        binding.actionButton.setOnClickListener {
            if (isValidUrl) {
                callbackAction(item)
                binding.actionButton.text = ""
                binding.openedButtonText.visibility = View.VISIBLE
                ThemeUtils.setBackgroundTintListColor(
                    binding.actionButton,
                    ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor()))
            }
        }
    }
}
