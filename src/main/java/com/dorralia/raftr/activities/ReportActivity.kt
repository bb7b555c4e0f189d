/*
 * Sends a report about a post or a user and returns RESULT_OK once the server accepts it. onCreate
 * builds the form, lists four fixed reasons in ReportReasonsAdapter, and wires the send button,
 * which posts a map of content type, content id, the adapter's selectedReason and the optional
 * comment through postReport. A failure re-enables the button and shows an error dialog so the
 * user can try again.
 */
package com.dorralia.raftr.activities

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.ReportReasonsAdapter
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * Reports a post or a user ("report_type", "content_id") with a reason and an optional comment;
 * RESULT_OK once the report is sent.
 */
class ReportActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a "report_type" extra the report is about a post; only "user" switches the title
        // to the user form.
        val type = intent.getStringExtra("report_type") ?: "post"
        val reasons = listOf(
            R.string.report_reason_spam, R.string.report_reason_harassment,
            R.string.report_reason_inappropriate, R.string.report_reason_other,
        ).map { getString(it) }
        val adapter = ReportReasonsAdapter(reasons)
        val comment = EditText(this).apply { setHint(R.string.report_comment_hint) }
        val send = Button(this).apply { setText(R.string.send) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@ReportActivity).apply {
                setText(if (type == "user") R.string.report_user_title else R.string.report_post_title)
                textSize = 20f
            })
            addView(RecyclerView(this@ReportActivity).apply {
                layoutManager = LinearLayoutManager(this@ReportActivity)
                this.adapter = adapter
            })
            addView(comment)
            addView(send)
        })
        send.setOnClickListener {
            // Disabled until the request ends, so repeated taps send one report.
            send.isEnabled = false
            // "content_id" is passed through as given and may be null when the extra is missing; a
            // blank comment is sent as null.
            val body = mapOf(
                "content_type" to type, "content_id" to intent.getStringExtra("content_id"),
                "reason" to adapter.selectedReason, "comment" to comment.text.toString().trim().ifEmpty { null },
            )
            disposables.add(RaftrApiService.getInstance().postReport(body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onNext(t: ResponseBody) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // The button comes back only on failure; on success the activity finishes
                        // instead.
                        send.isEnabled = true
                        ViewUtils.showErrorDialog(this@ReportActivity, getString(R.string.oops_default_message))
                    }
                }))
        }
        trackPageViewed()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    override fun getPageName(): String = "Report"

    override fun getBasePresenter(): BasePresenter? = null
}
