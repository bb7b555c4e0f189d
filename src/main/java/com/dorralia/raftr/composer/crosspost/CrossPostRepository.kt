/*
 * Keeps the CrossPostClient given to it and declares no members.
 */
package com.dorralia.raftr.composer.crosspost

class CrossPostRepository(private val client: CrossPostClient)
