/*
 * Keeps a DiscoveryClient but exposes no methods or other state.
 */
package com.dorralia.raftr.repository.discovery

class DiscoveryRepository(private val client: DiscoveryClient)
