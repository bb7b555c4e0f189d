/*
 * An interface with no members, so it declares no endpoints.
 */
package com.dorralia.raftr.repository.discovery

interface DiscoveryApi
