package com.dorralia.raftr.api.entities

/** The standard pronoun choices, with the value stored on a profile. */
enum class PreferredPronouns(val value: String) {
    HE_HIM("he/him"),
    SHE_HER("she/her"),
    THEY_THEM("they/them")
}
