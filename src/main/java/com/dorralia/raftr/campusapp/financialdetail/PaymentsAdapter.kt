package com.dorralia.raftr.campusapp.financialdetail

import com.dorralia.raftr.campusapp.Payment
import com.dorralia.raftr.campusapp.adapter.CampusRowAdapter
import com.dorralia.raftr.databinding.ItemCampusRowBinding

/** Tuition payments; with [isPast] they are payments made, which a tap does not open. */
class PaymentsAdapter(
    isPast: Boolean = false,
    onPaymentClick: (Payment) -> Unit
) : CampusRowAdapter<Payment>({ payment -> if (!isPast) onPaymentClick(payment) }) {

    override fun bind(binding: ItemCampusRowBinding, item: Payment) {
        binding.title.text = item.description
        binding.subtitle.text = "$" + "%.2f".format(item.amount)
        binding.detail.text = item.date
    }
}
