package com.dorralia.raftr.yourRafts.adapter.uimodel

/** The header row above the rafts suggested to join. */
data class DiscoveryMoreRaftsToJoin(val title: String)
