/*
 * Colours the eight step bars of the tour. Each setStepN calls showStep with N, which paints the
 * bars up to N in the primary colour and the rest in the tint from getTenPercentColor.
 */
package com.dorralia.raftr.utils

import android.graphics.Color
import com.dorralia.raftr.databinding.ViewTourStepsBinding

fun ViewTourStepsBinding.setStep1() = showStep(1)
fun ViewTourStepsBinding.setStep2() = showStep(2)
fun ViewTourStepsBinding.setStep3() = showStep(3)
fun ViewTourStepsBinding.setStep4() = showStep(4)
fun ViewTourStepsBinding.setStep5() = showStep(5)
fun ViewTourStepsBinding.setStep6() = showStep(6)
fun ViewTourStepsBinding.setStep7() = showStep(7)
fun ViewTourStepsBinding.setStep8() = showStep(8)

/** Steps up to [step] of the tour take the primary colour, the later ones its ten-percent tint. */
private fun ViewTourStepsBinding.showStep(step: Int) {
    // Both colours are parsed from strings on every call, and Color.parseColor throws on a
    // malformed string.
    val done = Color.parseColor(ColorHelper.getPrimaryColor())
    val todo = Color.parseColor(ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor()))
    // For example, showStep(3) paints step1 to step3 as done and step4 to step8 as to-do, while
    // showStep(8) paints all eight as done.
    listOf(step1, step2, step3, step4, step5, step6, step7, step8).forEachIndexed { index, view ->
        view.setBackgroundColor(if (index < step) done else todo)
    }
}
