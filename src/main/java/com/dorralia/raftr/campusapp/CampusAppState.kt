package com.dorralia.raftr.campusapp

/** States of the campus app screen; none is emitted yet. */
sealed class CampusAppState
