package com.dorralia.raftr.activities

/** Chat messages carry the same reaction groups as posts. */
typealias Reaction = com.dorralia.raftr.api.entities.Reaction
