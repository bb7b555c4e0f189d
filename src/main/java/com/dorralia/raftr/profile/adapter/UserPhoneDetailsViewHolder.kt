/*
 * Binds one phone row of the user details list: it shows a phone icon, the number formatted for
 * the device locale's country, and the phone type label. Tapping the row sends the raw number to
 * callbackPhoneClick.
 */
package com.dorralia.raftr.profile.adapter

import android.content.res.ColorStateList
import android.telephony.PhoneNumberUtils

import androidx.core.widget.TextViewCompat

import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.ItemUserPhoneDetailBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

import java.util.Locale

class UserPhoneDetailsViewHolder(
	val callbackPhoneClick: (phoneNumber: String) -> Unit,
	val binding: ItemUserPhoneDetailBinding
) : UserDetailsAdapter.BaseViewHolder<UserDetailsAdapter.Detail>(binding.root) {

	init {
		TextViewCompat.setCompoundDrawableTintList(binding.value, ColorStateList.valueOf(ColorHelper.intBackgroundColor))
	}

	override fun bind(item: UserDetailsAdapter.Detail) {
		binding.apply {
			value.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone_solid, 0, 0, 0)
			ThemeUtils.setTextColor(value, ColorHelper.primaryColor)

			root.setOnClickListener {
				callbackPhoneClick(item.value)
			}

			// Only the displayed text is formatted; the click handler above still gets the
			// unformatted item.value.
			value.text = PhoneNumberUtils.formatNumber(item.value, Locale.getDefault().country)
			type.text = item.phoneType
		}
	}
}
