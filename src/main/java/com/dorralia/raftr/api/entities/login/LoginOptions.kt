package com.dorralia.raftr.api.entities.login

import com.dorralia.raftr.api.entities.profile.Community
import com.google.gson.annotations.SerializedName

/** What the backend knows about an email before login: the account, its state and community. */
data class LoginOptions(
    val exists: Boolean = false,
    @SerializedName("account_status")
    val accountStatus: String? = null,
    val deleted: Boolean = false,
    @SerializedName("remaining_days_for_deletion")
    val remainingDaysForDeletion: Int = 0,
    @SerializedName("sso_enabled")
    val ssoEnabled: Boolean = false,
    val community: Community? = null
)
