/*
 * Lets a leader remove a post with an optional reason sent to the author. onCreate builds the form
 * in code and wires the remove button, which sends the post pk with a body of "reason" and
 * "remove_parent" to removePost. On success it returns RESULT_OK with the same post and finishes;
 * on failure it re-enables the button and shows an error dialog.
 */
package com.dorralia.raftr.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * A raft leader removes someone's "post", telling the author why; "remove_parent" removes the
 * whole recurring series. RESULT_OK (with the "post") once removed.
 */
class RemoveContentActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val post = intent.getSerializableExtra("post") as Post?
        val reason = EditText(this).apply { setHint(R.string.remove_reason_hint) }
        val remove = Button(this).apply { setText(R.string.remove) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@RemoveContentActivity).apply {
                setText(R.string.remove_content_title)
                textSize = 20f
            })
            addView(TextView(this@RemoveContentActivity).apply { text = post?.title })
            addView(reason)
            addView(remove)
        })
        remove.setOnClickListener {
            // Without a post pk the tap does nothing and the button stays enabled.
            val pk = post?.pk ?: return@setOnClickListener
            // Disabled while the request runs so repeated taps send only one removal.
            remove.isEnabled = false
            // A blank or whitespace-only reason is sent as null; "remove_parent" defaults to false
            // when the caller left it out.
            val body = mapOf(
                "reason" to reason.text.toString().trim().ifEmpty { null },
                "remove_parent" to intent.getBooleanExtra("remove_parent", false),
            )
            disposables.add(RaftrApiService.getInstance().removePost(pk, body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onNext(t: ResponseBody) {
                        // The post handed back is the one received, not a copy from the server,
                        // since the response body is not read.
                        setResult(Activity.RESULT_OK, Intent().putExtra("post", post))
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        remove.isEnabled = true
                        ViewUtils.showErrorDialog(this@RemoveContentActivity, getString(R.string.oops_default_message))
                    }
                }))
        }
        trackPageViewed()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    override fun getPageName(): String = "Remove Content"

    override fun getBasePresenter(): BasePresenter? = null
}
