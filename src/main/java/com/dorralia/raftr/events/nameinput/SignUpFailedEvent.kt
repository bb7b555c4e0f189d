package com.dorralia.raftr.events.nameinput

/**
 * A failed sign-up: either a network failure, or the field errors the server returned.
 */
class SignUpFailedEvent(
    val firstNameErrors: List<String>?,
    val lastNameErrors: List<String>?,
    val nameErrors: List<String>?,
    val isNetworkError: Boolean,
) {
    constructor() : this(null, null, null, false)

    constructor(isNetworkError: Boolean) : this(null, null, null, isNetworkError)

    constructor(
        firstNameErrors: List<String>?,
        lastNameErrors: List<String>?,
        nameErrors: List<String>?,
    ) : this(firstNameErrors, lastNameErrors, nameErrors, false)
}
