package com.dorralia.raftr.events

/**
 * No fields; its type alone asks for the next page of data.
 */
class LoadMoreAllMembers
