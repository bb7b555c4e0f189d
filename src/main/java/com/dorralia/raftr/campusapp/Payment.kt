package com.dorralia.raftr.campusapp

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A tuition payment, due or made; an empty [paymentUrl] means it cannot be paid online. */
data class Payment(
    @SerializedName("description") val description: String? = null,
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("date") val date: String? = null,
    @SerializedName("payment_url") val paymentUrl: String = ""
) : Serializable
