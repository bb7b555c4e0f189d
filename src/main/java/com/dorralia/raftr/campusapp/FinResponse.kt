package com.dorralia.raftr.campusapp

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The tuition widget: balance, payments due and payments made. */
data class FinResponse(
    @SerializedName("outstanding_balance") val outstandingBalance: Double = 0.0,
    @SerializedName("upcoming_payments") val upcomingPayments: List<Payment>? = null,
    @SerializedName("last_payments") val lastPayments: List<Payment>? = null
) : Serializable
