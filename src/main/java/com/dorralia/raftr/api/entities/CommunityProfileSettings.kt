package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** Which profile fields the user shows in one joined community. */
data class CommunityProfileSettings(
    @SerializedName("community_pk")
    val communityPk: Int = 0,
    @SerializedName("show_career")
    val isShowCareer: Boolean = false,
    @SerializedName("show_native_location")
    val isShowNativeLocation: Boolean = false,
    @SerializedName("show_residence_location")
    val isShowResidenceLocation: Boolean = false,
    @SerializedName("show_bio")
    val isShowBio: Boolean = false,
    @SerializedName("show_social")
    val isShowSocial: Boolean = false
) : Serializable
