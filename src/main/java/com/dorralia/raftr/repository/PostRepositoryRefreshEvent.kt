/*
 * Holds one Long pk and carries no other data or behaviour.
 */
package com.dorralia.raftr.repository

class PostRepositoryRefreshEvent(val pk: Long)
