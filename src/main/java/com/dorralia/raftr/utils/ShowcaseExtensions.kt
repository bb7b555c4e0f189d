/*
 * Gives an Activity the tour showcase builders as its own methods. Each extension passes the
 * activity itself as the first argument to the top-level function of the same name and forwards
 * the rest unchanged. is7Steps stays false unless it is given.
 */
package com.dorralia.raftr.utils

import android.app.Activity
import android.view.View
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/** The tour showcases of ShowcaseUtils, called on the activity that shows them. */
fun Activity.getRectangleShapeShowcaseView(view: View, title: String, description: String,
        actionTitle: String, progress: Int, callbackPositive: () -> Unit,
        callbackSkip: () -> Unit, is7Steps: Boolean = false): MaterialShowcaseView =
    getRectangleShapeShowcaseView(this, view, title, description, actionTitle, progress,
        callbackPositive, callbackSkip, is7Steps)

/**
 * This is the circle-shaped variant, with the same parameters as the rectangle one.
 */
fun Activity.getCircleShapeShowcaseView(view: View, title: String, description: String,
        actionTitle: String, progress: Int, callbackPositive: () -> Unit,
        callbackSkip: () -> Unit, is7Steps: Boolean = false): MaterialShowcaseView =
    getCircleShapeShowcaseView(this, view, title, description, actionTitle, progress,
        callbackPositive, callbackSkip, is7Steps)

/**
 * Forwards only the view, for the call form that takes no texts or callbacks.
 */
fun Activity.getCircleShapeShowcaseView(view: View): MaterialShowcaseView =
    getCircleShapeShowcaseView(this, view)
