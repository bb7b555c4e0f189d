package com.dorralia.raftr.views

/** Told which flag reason was picked for content of [contentType], to start the report. */
fun interface OnReasonClickListener {
    fun startSubmissionActivity(reason: String, contentType: String)
}
