package com.dorralia.raftr.campusapp.sisdetail

import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import kotlin.math.roundToInt

/** Shows the enrollment status, in the secondary colour when enrolled and in red otherwise. */
fun setSisEnrollment(context: Context, textView: TextView, isEnrolled: Boolean) {
    textView.text = context.getString(if (isEnrolled) R.string.enrolled else R.string.not_enrolled)
    textView.setTextColor(ContextCompat.getColor(context, if (isEnrolled) R.color.secondary else R.color.alert_red))
}

/** Shows the major, or "Undeclared" when there is none. */
fun setSisMajor(context: Context, textView: TextView, major: String?) {
    textView.text = if (major.isNullOrBlank()) context.getString(R.string.undeclared) else major
}

/** Fills a completion bar from a percentage such as "72.5" or "72.5%". */
fun setUpCompletionWidget(completion: String, progress: ProgressBar, percentile: TextView) {
    val percent = (completion.trim().removeSuffix("%").toDoubleOrNull() ?: 0.0).roundToInt().coerceIn(0, 100)
    progress.progress = percent
    percentile.text = "$percent%"
}
