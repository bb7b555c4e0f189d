/*
 * Builds the MaterialShowcaseView stops of a guided tour. Each public builder makes a Builder with
 * a shape, the black_50 mask colour and a target view, then attaches a tooltip whose custom layout
 * is inflated from a view binding. The tooltip needs that same Builder so its buttons can hide the
 * showcase, which is why the Builder is configured before the tooltip is made and only built
 * afterwards. Tour tooltips show a title, description, button text and step indicator, and run
 * caller callbacks on continue or skip; the skipped variant has only a close button.
 */
package com.dorralia.raftr.utils

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.core.content.ContextCompat

import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.TooltipHomeTourBinding
import com.dorralia.raftr.databinding.TooltipHomeTourSkippedBinding

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip

/**
 * Marks the current position in the step indicator by calling the matching setStepN on the
 * included steps layout; any value outside 1 to 8 leaves the indicator as it was.
 */
fun TooltipHomeTourBinding.setStep(step: Int) {

    when (step) {
        1 -> {
            steps.setStep1()
        }
        2 -> {
            steps.setStep2()
        }
        3 -> {
            steps.setStep3()
        }
        4 -> {
            steps.setStep4()
        }
        5 -> {
            steps.setStep5()
        }
        6 -> {
            steps.setStep6()
        }
        7 -> {
            steps.setStep7()
        }
        8 -> {
            steps.setStep8()
        }
    }
}

fun getTooltip(
        context: Context, title: String, description: String, buttonText: String, step: Int,
        callbackContinueButton: () -> Unit, callbackSkipButton: () -> Unit,
        showcaseViewBuilder: MaterialShowcaseView.Builder, is7Steps: Boolean = false
): ShowcaseTooltip {

    // Inflated without a parent because the showcase library places the root view itself through
    // customView.
    val binding = TooltipHomeTourBinding.inflate(LayoutInflater.from(context), null, false)
    binding.tooltipTitle.text = title
    binding.tooltipDescription.text = description
    binding.tooltipButton.text = buttonText
    binding.setStep(step)
    // With is7Steps the eighth step view is GONE rather than INVISIBLE, so it takes no space and
    // the remaining seven close the gap.
    binding.steps.step8.visibility = if (is7Steps) View.GONE else View.VISIBLE

    ThemeUtils.setBackgroundTintListColor(binding.tooltipButton, ColorHelper.getPrimaryColor())
    binding.tooltipButton.setOnClickListener {
        // Both buttons hide the showcase through the builder passed in before running their
        // callback, so a callback that opens the next stop runs after this one is told to hide.
        showcaseViewBuilder.build().hide()
        callbackContinueButton.invoke()
    }

    ThemeUtils.setTextColor(binding.tooltipSkip, ColorHelper.getPrimaryColor())
    binding.tooltipSkip.setOnClickListener {
        showcaseViewBuilder.build().hide()
        callbackSkipButton.invoke()
    }

    return ShowcaseTooltip.build(context).customView(binding.root)
}

fun getSkippedTooltip(
    context: Context,
    showcaseViewBuilder: MaterialShowcaseView.Builder
): ShowcaseTooltip {

    val binding = TooltipHomeTourSkippedBinding.inflate(LayoutInflater.from(context), null, false)

    binding.tooltipClose.setOnClickListener {
        showcaseViewBuilder.build().hide()
    }

    return ShowcaseTooltip.build(context).customView(binding.root)
}

fun getRectangleShapeShowcaseView(activity: Activity, view: View, title: String, description: String,
        buttonText: String, step: Int, callbackContinueButton: () -> Unit,
        callbackSkipButton: () -> Unit, is7Steps: Boolean = false): MaterialShowcaseView {

    val showcaseViewBuilder = MaterialShowcaseView.Builder(activity)
        .withRectangleShape()
        .setMaskColour(ContextCompat.getColor(activity, R.color.black_50))
        .setTarget(view)
    // The tooltip holds this same builder, so its click listeners act on this showcase; the
    // default is7Steps=false keeps all eight step views.
    return showcaseViewBuilder
        .setToolTip(
            getTooltip(
                activity, title, description, buttonText, step, callbackContinueButton,
                callbackSkipButton, showcaseViewBuilder, is7Steps
            )
        )
        .build()
}

fun getCircleShapeShowcaseView(activity: Activity, view: View, title: String, description: String,
        buttonText: String, step: Int, callbackContinueButton: () -> Unit,
        callbackSkipButton: () -> Unit, is7Steps: Boolean = false): MaterialShowcaseView {

    val showcaseViewBuilder = MaterialShowcaseView.Builder(activity)
        .withCircleShape()
        .setMaskColour(ContextCompat.getColor(activity, R.color.black_50))
        .setTarget(view)
    return showcaseViewBuilder
        .setToolTip(
            getTooltip(
                activity, title, description, buttonText, step, callbackContinueButton,
                callbackSkipButton, showcaseViewBuilder, is7Steps
            )
        )
        .build()
}

/**
 * Overload without text or callbacks: it attaches the skipped-tour tooltip, whose close button
 * only hides the showcase and runs no callback.
 */
fun getCircleShapeShowcaseView(activity: Activity, view: View): MaterialShowcaseView {

    val showcaseViewBuilder = MaterialShowcaseView.Builder(activity)
        .withCircleShape()
        .setMaskColour(ContextCompat.getColor(activity, R.color.black_50))
        .setTarget(view)
    return showcaseViewBuilder
        .setToolTip(getSkippedTooltip(activity, showcaseViewBuilder))
        .build()
}
