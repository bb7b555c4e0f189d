package com.dorralia.raftr.api

import com.google.gson.annotations.SerializedName

/** An error body with the form-wide errors, each as "CODE: message". */
data class ErrorBaseResponse(
    @SerializedName("non_field_errors") val nonFieldErrors: List<String?>? = null
)
