/*
 * Payload-free marker; it carries no section count or offset.
 */
package com.dorralia.raftr.events.explore

class LoadMoreSectionsEvent
