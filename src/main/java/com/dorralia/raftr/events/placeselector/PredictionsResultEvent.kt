/*
 * Carries a non-null list of Places SDK AutocompletePrediction results, which may be empty.
 */
package com.dorralia.raftr.events.placeselector

import com.google.android.libraries.places.api.model.AutocompletePrediction

class PredictionsResultEvent(val predictions: List<AutocompletePrediction>)
