package com.dorralia.raftr.utils

import android.graphics.Color
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.api.entities.profile.Colors
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.storage.RaftrData
import kotlin.random.Random

object ColorHelper {
    private val defaultCommunity: Community = Community()
    /**
     * Read by every getter below, so assigning it changes all later colors.
     */
    var activeCommunity: Community? = null

    init {
        val defaultColors = Colors()
        val application = RaftrApplication.getRaftrApplication()
        if(application != null) {
            // The resource string has the form #AARRGGBB; substring(3) drops the '#' and the alpha
            // digits, so "#ff112233" becomes "#112233".
            defaultColors.primary = "#${application.resources.getString(R.color.primary).substring(3)}"
            defaultColors.secondary = "#${application.resources.getString(R.color.secondary).substring(3)}"
            defaultColors.background = "#${application.resources.getString(R.color.background).substring(3)}"
        }
        defaultCommunity.colors = defaultColors

        // The active community is loaded once, when the object is first used; later profile
        // changes take effect only if activeCommunity is set.
        val ownProfile = RaftrData(RaftrApplication.getRaftrApplication()).getOwnProfile()
        activeCommunity = ownProfile?.activeCommunity
    }

    fun getPrimaryColor(): String{
        // Each color is chosen separately: an active community without a primary still gets the
        // default primary.
        return activeCommunity?.colors?.primary ?: defaultCommunity.colors?.primary!!
    }

    fun getSecondaryColor(): String{
        return activeCommunity?.colors?.secondary ?: defaultCommunity.colors?.secondary!!
    }

    fun getBackgroundColor(): String{
        return activeCommunity?.colors?.background ?: defaultCommunity.colors?.background!!
    }

    // Callers read the three colours both as properties and through the getters.
    @get:JvmName("primaryColorValue") val primaryColor: String get() = getPrimaryColor()
    @get:JvmName("secondaryColorValue") val secondaryColor: String get() = getSecondaryColor()
    @get:JvmName("backgroundColorValue") val backgroundColor: String get() = getBackgroundColor()
    @get:JvmName("intSecondaryColorValue") val intSecondaryColor: Int get() = getIntSecondaryColor()
    @get:JvmName("intPrimaryColorValue") val intPrimaryColor: Int get() = getIntPrimaryColor()
    @get:JvmName("intBackgroundColorValue") val intBackgroundColor: Int get() = getIntBackgroundColor()

    fun getIntBackgroundColor(): Int {
        // A color string that Color.parseColor rejects falls back to the default color rather than
        // failing.
        return try {
            val backgroundColor = activeCommunity?.colors?.background ?: defaultCommunity.colors!!.background!!

            Color.parseColor(backgroundColor)
        } catch (e: IllegalArgumentException) {
            Color.parseColor(defaultCommunity.colors!!.background)
        }
    }

    fun getIntPrimaryColor(): Int {
        return try {
            val primaryColor = activeCommunity?.colors?.primary ?: defaultCommunity.colors!!.primary!!

            Color.parseColor(primaryColor)
        } catch (e: IllegalArgumentException) {
            Color.parseColor(defaultCommunity.colors!!.primary)
        }
    }

    fun getIntSecondaryColor(): Int {
        return try {
            val secondaryColor = activeCommunity?.colors?.secondary ?: defaultCommunity.colors!!.secondary!!

            Color.parseColor(secondaryColor)
        } catch (e: IllegalArgumentException) {
            Color.parseColor(defaultCommunity.colors!!.secondary)
        }
    }

    /**
     * Function that takes in a color hex string and returns a 10% version of that same color
     *
     * @param color    Color in string hex format
     *
     * @return The color that's 10% the alpha of the passed color
     */
    fun getTenPercentColor(color: String): String {
        // 0x1A is 26 of 255, about 10% alpha. Only the last six characters are kept, so "#112233"
        // and "#FF112233" both give "#1A112233". Input must be at least six characters long.
        return "#1A" + color.subSequence(
            color.length - 6,
            color.length
        )
    }

    /**
     * Returns a supporting color from the active community based on seed string
     * If no supporting colors are available, returns background color
     * @param seedString Optional string to use for deterministic color selection
     * @return Color in hex string format
     */
    fun getRandomSupportingColor(seedString: String? = null): String {
        val supportingColors = activeCommunity?.supportingColors

        if (supportingColors.isNullOrEmpty()) {
            return getBackgroundColor()
        }

        return if (seedString.isNullOrEmpty()) {
            // Without a seed, each call may return a different color.
            supportingColors[Random.nextInt(supportingColors.size)]
        } else {
            // The mask clears the sign bit, so the index is never negative. The same seed with the
            // same list always picks the same color.
            val index = (seedString.hashCode() and Int.MAX_VALUE) % supportingColors.size
            supportingColors[index]
        }
    }
}
