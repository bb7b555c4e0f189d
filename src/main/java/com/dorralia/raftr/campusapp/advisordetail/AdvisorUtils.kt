/*
 * Helpers for advisor contact details: picking one phone number to show, and offering an email
 * address in a bottom sheet that can open a mail app or copy the address.
 */
package com.dorralia.raftr.campusapp.advisordetail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.dorralia.raftr.R
import com.dorralia.raftr.campusapp.Advisor
import com.dorralia.raftr.campusapp.WidgetOptionsBottomSheetFragment
import com.dorralia.raftr.utils.IntentUtils

/**
 * Returns the first non-empty of home, cell and work phone; e.g. empty home and cell "123" gives
 * "123", and all null gives an empty string.
 */
fun getPhone(item: Advisor): String {
    return if (!item.homePhone.isNullOrEmpty()) {
        item.homePhone ?: ""
    } else if (!item.cellPhone.isNullOrEmpty()) {
        item.cellPhone ?: ""
    } else item.workPhone ?: ""
}

/**
 * Open launches an email intent for the address; copy puts it on the clipboard as plain text and
 * shows a short toast.
 */
fun onEmailClicked(fragmentManager: FragmentManager, context: Context, email: String) {
    val optionsFragment = WidgetOptionsBottomSheetFragment(true, context.getString(R.string.email_app), callbackOpenIn = {
        context.startActivity(IntentUtils.getEmailIntent(email))
    }, isCopyEmailVisible = true, callbackCopyEmail = {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("email", email)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, R.string.copied_address, Toast.LENGTH_SHORT).show()
    })
    optionsFragment.show(fragmentManager, optionsFragment.tag)
}
