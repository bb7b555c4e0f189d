package com.dorralia.raftr.search

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.visibleTexts

/** The Compose nodes shown in [activity], read through their semantics as a screen reader does. */
private fun nodes(activity: Activity): List<SemanticsNode> {
    fun roots(view: View): List<ViewRootForTest> = when {
        !view.isShown -> emptyList()
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    // Laid out first, as a frame would, so that lists compose the rows that fit.
    return roots(activity.window.decorView).onEach { it.measureAndLayoutForTest() }.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

private fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** The texts that Compose shows in [activity], with those of the views it hosts (markdown text is a TextView). */
fun composeTexts(activity: Activity): List<String> = nodes(activity).flatMap { it.texts() }.filter { it.isNotBlank() } + visibleTexts(activity)

/** Waits until Compose in [activity] shows [text]; fails listing what it shows. */
fun Activity.composeShows(text: String) =
    check(waitUntil { composeTexts(this).any { text in it } }) { "\"$text\" not shown: ${composeTexts(this)} ${nodes(this).map { "${it.boundsInWindow}${it.texts()}" }}" }

/** Taps the Compose node that shows [text] (or the clickable node holding it). */
fun Activity.composeTap(text: String) {
    composeShows(text)
    var node: SemanticsNode? = nodes(this).firstOrNull { n -> n.texts().any { it == text } } ?: textView(window.decorView, text)?.let { view ->
        // A text in a hosted view: the innermost clickable node over its middle.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val middle = Offset(at[0] + view.width / 2f, at[1] + view.height / 2f)
        nodes(this).lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInWindow.contains(middle) }
    }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    checkNotNull(node) { "nothing clickable shows \"$text\"" }.config[SemanticsActions.OnClick].action!!.invoke()
    waitUntil(1) { false }
}

private fun textView(view: View, text: String): TextView? = when {
    !view.isShown -> null
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
    else -> null
}

/** Types [text] into the first Compose text field, as the keyboard does. */
fun Activity.composeType(text: String) {
    check(waitUntil { nodes(this).any { it.config.getOrNull(SemanticsActions.SetText) != null } }) { "no text field" }
    val field = { nodes(this).first { it.config.getOrNull(SemanticsActions.SetText) != null } }
    // Focused first, as a tap on the field does, then typed into.
    field().config[SemanticsActions.RequestFocus].action!!.invoke()
    waitUntil(1) { false }
    field().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
}
