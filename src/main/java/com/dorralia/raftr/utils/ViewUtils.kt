/*
 * Builds the dialogs, snack bars, keyboard calls, map marker bitmaps and short labels that screens
 * share, and keeps no state between calls. Every makeAlertDialog overload starts from builder,
 * adds buttons through the button extension and calls create. Overloads that take resource ids
 * look up the strings first and then either build the dialog themselves or hand it to the
 * CharSequence overload that takes a cancelable flag. The compression dialog and
 * updateCompressionProgress in ViewHelpers find its two views through the shared tag constants.
 */
package com.dorralia.raftr.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.profile.Community
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Dialogs, snack bars, keyboard and small drawing helpers shared by the screens.
 */
object ViewUtils {

    /** A resource id of 0 or less means "no such button". */
    private fun AlertDialog.Builder.button(
        positive: Boolean, text: Int?, listener: DialogInterface.OnClickListener?
    ) = apply {
        // Both null and 0 skip the button, so the defaults of negativeButton leave a dialog with
        // only its positive button; a positiveButton of 0 leaves the dialog with no positive
        // button.
        if (text != null && text > 0) {
            if (positive) setPositiveButton(text, listener) else setNegativeButton(text, listener)
        }
    }

    /**
     * Context must not be null, because the !! throws NullPointerException before any dialog
     * exists.
     */
    private fun builder(context: Context?, title: CharSequence?, message: CharSequence?) =
        AlertDialog.Builder(context!!).apply {
            // A null title is never set, so the dialog is built without a title area rather than
            // with an empty one.
            if (title != null) setTitle(title)
            if (message != null) setMessage(message)
        }

    /**
     * All texts are string resource ids; the neutral button follows the same rule as the others
     * and is added only for an id above 0.
     */
    @JvmStatic
    @JvmOverloads
    fun makeAlertDialog(
        context: Context?, title: Int, message: Int, positiveButton: Int,
        onPositiveClick: DialogInterface.OnClickListener? = null,
        negativeButton: Int? = null, onNegativeClick: DialogInterface.OnClickListener? = null,
        neutralButton: Int? = null, onNeutralClick: DialogInterface.OnClickListener? = null
    ): AlertDialog = builder(context, context!!.getString(title), context.getString(message))
        .button(true, positiveButton, onPositiveClick)
        .button(false, negativeButton, onNegativeClick)
        .apply { if (neutralButton != null && neutralButton > 0) setNeutralButton(neutralButton, onNeutralClick) }
        .create()

    /**
     * The overloads that take a cancelable flag end here. With cancelable false, the back key and
     * touches outside the dialog do not close it, and only a button or the caller can.
     */
    @JvmStatic
    @JvmOverloads
    fun makeAlertDialog(
        context: Context?, title: CharSequence?, message: CharSequence?, positiveButton: Int,
        onPositiveClick: DialogInterface.OnClickListener? = null,
        negativeButton: Int? = null, onNegativeClick: DialogInterface.OnClickListener? = null,
        cancelable: Boolean = true
    ): AlertDialog = builder(context, title, message)
        .button(true, positiveButton, onPositiveClick)
        .button(false, negativeButton, onNegativeClick)
        .setCancelable(cancelable)
        .create()

    /**
     * Looks up the title id, then passes everything on to the CharSequence overload above.
     */
    @JvmStatic
    @JvmOverloads
    fun makeAlertDialog(
        context: Context?, title: Int, message: CharSequence?, positiveButton: Int,
        onPositiveClick: DialogInterface.OnClickListener? = null,
        negativeButton: Int? = null, onNegativeClick: DialogInterface.OnClickListener? = null,
        cancelable: Boolean = true
    ): AlertDialog = makeAlertDialog(
        context, context!!.getString(title), message, positiveButton, onPositiveClick,
        negativeButton, onNegativeClick, cancelable
    )

    /**
     * Looks up the message id, then passes everything on to the CharSequence overload with
     * cancelable.
     */
    @JvmStatic
    @JvmOverloads
    fun makeAlertDialog(
        context: Context?, title: CharSequence?, message: Int, positiveButton: Int,
        onPositiveClick: DialogInterface.OnClickListener? = null,
        negativeButton: Int? = null, onNegativeClick: DialogInterface.OnClickListener? = null,
        cancelable: Boolean = true
    ): AlertDialog = makeAlertDialog(
        context, title, context!!.getString(message), positiveButton, onPositiveClick,
        negativeButton, onNegativeClick, cancelable
    )

    /** Texts given as strings, with a third (neutral) button. */
    @JvmStatic
    fun makeAlertDialog(
        context: Context?, title: CharSequence?, message: CharSequence?, positiveButton: Int,
        onPositiveClick: DialogInterface.OnClickListener?,
        negativeButton: Int?, onNegativeClick: DialogInterface.OnClickListener?,
        neutralButton: Int?, onNeutralClick: DialogInterface.OnClickListener?
    ): AlertDialog = builder(context, title, message)
        .button(true, positiveButton, onPositiveClick)
        .button(false, negativeButton, onNegativeClick)
        .apply { if (neutralButton != null && neutralButton > 0) setNeutralButton(neutralButton, onNeutralClick) }
        .create()

    /** A dialog with a message and no title. */
    @JvmStatic
    @JvmOverloads
    fun makeAlertDialog(
        context: Context?, message: Int, positiveButton: Int,
        onPositiveClick: DialogInterface.OnClickListener?,
        negativeButton: Int? = null, onNegativeClick: DialogInterface.OnClickListener? = null
    ): AlertDialog = builder(context, null, context!!.getString(message))
        .button(true, positiveButton, onPositiveClick)
        .button(false, negativeButton, onNegativeClick)
        .create()

    /**
     * The same as the first one with only a positive click, so that a trailing lambda is that
     * click and not the neutral one.
     */
    @JvmStatic
    @JvmName("makePositiveAlertDialog")
    fun makeAlertDialog(
        context: Context?, title: Int, message: Int, positiveButton: Int,
        onPositiveClick: DialogInterface.OnClickListener?
    ): AlertDialog = makeAlertDialog(context, title, message, positiveButton, onPositiveClick, null, null, null, null)

    /** A dialog with a message and no title; the one button runs [onPositiveClick]. */
    @JvmStatic
    fun makeAlertDialog(
        context: Context?, message: CharSequence?, positiveButton: Int,
        onPositiveClick: DialogInterface.OnClickListener?
    ): AlertDialog = builder(context, null, message)
        .button(true, positiveButton, onPositiveClick)
        .create()

    /** The same as the cancelable one above, for callers whose last argument is the negative click. */
    @JvmStatic
    @JvmName("makeTitledAlertDialog")
    fun makeAlertDialog(
        context: Context?, title: Int, message: CharSequence?, positiveButton: Int,
        onPositiveClick: DialogInterface.OnClickListener?,
        negativeButton: Int?, onNegativeClick: DialogInterface.OnClickListener?
    ): AlertDialog = makeAlertDialog(
        context, title, message, positiveButton, onPositiveClick, negativeButton, onNegativeClick, true
    )

    /** A dialog with a message and an OK-style button that closes it. */
    @JvmStatic
    fun makeAlertDialog(context: Context?, message: CharSequence?, positiveButton: Int): AlertDialog =
        builder(context, null, message)
            .setPositiveButton(positiveButton) { dialog, _ -> dialog.dismiss() }
            .create()

    /**
     * Shows the dialog at once, with the oops title and a single OK button that closes it.
     */
    @JvmStatic
    fun showErrorDialog(context: Context?, message: String?) {
        // A String title picks the CharSequence overload, so the dialog can be cancelled and has
        // no negative button.
        makeAlertDialog(context, context!!.getString(R.string.oops_title), message, R.string.ok,
            { dialog, _ -> dialog.dismiss() }).show()
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        // A null activity does nothing, so callers need no check of their own.
        if (activity == null) return
        // With no focused view, the decor view's window token still names the same window, so the
        // keyboard can be hidden. Only a missing window ends the call.
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard whether it was opened by the user or by the code.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showKeyboard(context: Context?) {
        // A null context, or a service that is not an InputMethodManager, ends the call quietly.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // toggleSoftInput switches the keyboard's state, so calling this while the keyboard is
        // open closes it.
        @Suppress("DEPRECATION")
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /** Loads a community logo resized to the thumbnail size. */
    @JvmStatic
    fun loadOptimizedSizeImage(context: Context?, url: String?, imageView: ImageView) {
        // A null context or an empty url returns without touching imageView, which keeps whatever
        // it showed before.
        if (context == null || url.isNullOrEmpty()) return
        loadUsingSharp(url, imageView, R.dimen.sharp_square_thumbnail_size, context)
    }

    /** A dialog showing the progress of a video compression; see [updateCompressionProgress]. */
    @JvmStatic
    fun getCompressionProgressDialog(context: Context?): Dialog? {
        if (context == null) return null
        // 24 dp in pixels; for example, a density of 2.75 gives 66 px of padding on each side.
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { tag = COMPRESSION_TEXT; text = "0%"; gravity = Gravity.CENTER })
            addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                // max = 100 lets updateCompressionProgress pass a percent straight in as the
                // progress.
                tag = COMPRESSION_PROGRESS; max = 100
            })
        }
        // Not cancelable, so only the caller can close it, for example when compression ends.
        return AlertDialog.Builder(context).setView(layout).setCancelable(false).create()
    }

    /**
     * updateCompressionProgress looks views up by these tags. If a tag changes on one side only,
     * the lookup returns null and the progress silently stops updating.
     */
    internal const val COMPRESSION_TEXT = "compression_text"
    internal const val COMPRESSION_PROGRESS = "compression_progress"

    /** How and when the member was checked in, e.g. "QR code · 10:05 AM". */
    @JvmStatic
    fun getEventCheckedInMethodLabel(context: Context?, profile: Profile): String {
        // The when covers every enum value and null. A null method uses the string resource, or ""
        // when there is also no context.
        val method = when (profile.checkInMethod) {
            Event.CheckInMethod.Admin -> "Checked in by a leader"
            Event.CheckInMethod.Automatic -> "Checked in automatically"
            Event.CheckInMethod.Location -> "Location check-in"
            Event.CheckInMethod.Manual -> "Self check-in"
            Event.CheckInMethod.QR_Scan -> "QR code"
            null -> context?.getString(R.string.checked_in) ?: ""
        }
        // The time is added only when DataUtils.getTimestampDate gives a date. For example,
        // QR_Scan at 10:05 gives "QR code · 10:05 AM"; without a date the result is just "QR
        // code".
        val time = DataUtils.getTimestampDate(profile.checkInTime)
            ?.let { SimpleDateFormat("h:mm a", Locale.getDefault()).format(it) }
        return if (time != null) "$method · $time" else method
    }

    /**
     * The view must not be null; a null message shows as empty text.
     */
    @JvmStatic
    fun makeErrorSnackBar(
        view: View?, message: String?, retryClickListener: View.OnClickListener?, duration: Int
    ): Snackbar = Snackbar.make(view!!, message ?: "", duration).apply {
        // With no listener there is no action, so no Retry button appears.
        if (retryClickListener != null) setAction("Retry", retryClickListener)
    }

    @JvmStatic
    fun makeSnackBar(view: View?, message: String?, backgroundColor: Int, textColor: Int, duration: Int): Snackbar =
        Snackbar.make(view!!, message ?: "", duration).apply {
            // Sets the color on the snack bar's own view, which replaces its background drawable
            // and with it any rounded shape.
            this.view.setBackgroundColor(backgroundColor)
            setTextColor(textColor)
        }

    /** Tells that the active community is now [community]; the action runs [onUndo]. */
    @JvmStatic
    fun showCommunityChangedSnackbar(view: View, community: Community?, onUndo: () -> Unit) {
        // A null community still shows the text, reading "Switched to " with no name.
        Snackbar.make(view, "Switched to ${community?.name ?: ""}", Snackbar.LENGTH_LONG)
            .setAction(R.string.undo) { onUndo() }
            .show()
    }

    /** Turns "[[Name]]<<pk>>" mention markup in [text] back into "@Name" in [editText]. */
    @JvmStatic
    fun replaceMarkupForMentions(text: String, editText: EditText, tags: Any?) {
        // Each match is replaced by "@" and its first group. For example, "Hi [[Team]]<<12>>"
        // becomes "Hi @Team", and the whole text of editText is replaced.
        editText.setText(UIBuilder.MENTION_MARKUP.replace(text) { "@" + it.groupValues[1] })
    }

    /** A marker bitmap with [emoji] drawn on a white circle of [size] pixels. */
    @JvmStatic
    @JvmOverloads
    fun createEmojiMarker(context: Context, emoji: String?, size: Int =
        context.resources.getDimensionPixelSize(R.dimen.default_marker_size)): Bitmap {
        // ARGB_8888 keeps the corners outside the circle transparent.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // The text is 55% of the marker, for example 52.8 px for a 96 px marker.
        paint.textSize = size * 0.55f
        paint.textAlign = Paint.Align.CENTER
        // The ascent is negative, so subtracting half of descent plus ascent lowers the baseline
        // until the glyphs sit centred on the circle's middle.
        val y = size / 2f - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(emoji ?: "", size / 2f, y, paint)
        return bitmap
    }

    /** A round location marker in the primary color, larger when [selected]. */
    @JvmStatic
    fun createLocationMarker(context: Context, selected: Boolean): Bitmap {
        val size = context.resources.getDimensionPixelSize(
            if (selected) R.dimen.active_marker_size else R.dimen.default_marker_size
        )
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(ColorHelper.getPrimaryColor()) }
        Canvas(bitmap).apply {
            drawCircle(size / 2f, size / 2f, size / 2f, paint)
            // The same paint is reused, so its color changes only after the outer circle is drawn.
            // The white dot has a third of the marker's width, for example a radius of 10 px on a
            // 60 px marker.
            paint.color = Color.WHITE
            drawCircle(size / 2f, size / 2f, size / 6f, paint)
        }
        return bitmap
    }

    /** "Today", "Yesterday" or the date, for a time in epoch milliseconds. */
    @JvmStatic
    fun getLegibleTimestamp(timestamp: Long): String = when {
        // isToday compares calendar days in the device's time zone, not 24-hour windows.
        DateUtils.isToday(timestamp) -> "Today"
        // Adding a day moves any time from yesterday into today, so this catches yesterday.
        DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS) -> "Yesterday"
        else -> SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(timestamp)
    }

    /**
     * Only the first character changes, for example "hello world" becomes "Hello world". An empty
     * string comes back unchanged.
     */
    @JvmStatic
    fun capitalizeFirst(text: String): String = text.replaceFirstChar { it.titlecase(Locale.getDefault()) }
}
