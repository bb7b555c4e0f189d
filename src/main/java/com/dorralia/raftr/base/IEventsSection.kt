package com.dorralia.raftr.base

/**
 * Marks a list section that shows events, so event lists can tell it apart from other sections.
 */
interface IEventsSection
