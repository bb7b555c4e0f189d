/*
 * Builds an iCalendar-style recurrence rule from a form and returns it to the caller. The interval
 * field, the frequency spinner and the optional count field are read only when Done is tapped; the
 * rule is a DTSTART line for the given start followed by an RRULE line with FREQ, INTERVAL and,
 * when set, COUNT. An example result is "DTSTART:<start>\nRRULE:FREQ=WEEKLY;INTERVAL=2;COUNT=5".
 */
package com.dorralia.raftr.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A custom repetition of an event starting at "recurring_date": every N days, weeks, months or
 * years, optionally a number of times. Returns the rule as "recurring_rule" (DTSTART + RRULE).
 */
class RepeatEventActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra the rule starts now.
        val start = intent.getSerializableExtra("recurring_date") as Date? ?: Date()
        val interval = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText("1")
        }
        val frequency = Spinner(this).apply {
            adapter = ArrayAdapter(this@RepeatEventActivity, android.R.layout.simple_spinner_dropdown_item,
                FREQUENCIES.map { getString(it.second) })
        }
        val count = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setHint(R.string.repeat_times_hint)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@RepeatEventActivity).apply {
                setText(R.string.repeat_every)
                textSize = 20f
            })
            addView(interval)
            addView(frequency)
            addView(count)
            addView(Button(this@RepeatEventActivity).apply {
                setText(R.string.done)
                setOnClickListener {
                    // Blank or unparsable input gives 1 and "0" or negatives are raised to 1, so
                    // INTERVAL is always at least 1.
                    val every = interval.text.toString().toIntOrNull()?.coerceAtLeast(1) ?: 1
                    // Blank, "0" or negatives leave COUNT out of the rule.
                    val times = count.text.toString().toIntOrNull()?.takeIf { it > 0 }
                    val rule = buildString {
                        // Formatted in the device time zone with no zone suffix, and Locale.US
                        // keeps the digits ASCII whatever the user's locale.
                        append("DTSTART:").append(SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(start))
                        // The spinner was built from FREQUENCIES in the same order, so its
                        // position indexes the matching FREQ keyword.
                        append("\nRRULE:FREQ=").append(FREQUENCIES[frequency.selectedItemPosition].first)
                        append(";INTERVAL=").append(every)
                        times?.let { append(";COUNT=").append(it) }
                    }
                    setResult(Activity.RESULT_OK, Intent().putExtra("recurring_rule", rule))
                    finish()
                }
            })
        })
        trackPageViewed()
    }

    override fun getPageName(): String = "Repeat Event"

    override fun getBasePresenter(): BasePresenter? = null

    companion object {
        private val FREQUENCIES = listOf(
            "DAILY" to R.string.repeat_days, "WEEKLY" to R.string.repeat_weeks,
            "MONTHLY" to R.string.repeat_months, "YEARLY" to R.string.repeat_years,
        )
    }
}
