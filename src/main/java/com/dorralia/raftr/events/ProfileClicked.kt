package com.dorralia.raftr.events

/**
 * The pk is kept as text; the Int constructor converts it.
 */
class ProfileClicked(val pk: String, val name: String?, val imageUrl: String?) {

    constructor(profilePk: Int?, profileName: String?, profileURL: String?) :
        this(profilePk.toString(), profileName, profileURL)
}
