/*
 * Holds no fields, so it does not identify the topic that was clicked.
 */
package com.dorralia.raftr.events.exploretopics

class OnExploreTopicClicked
