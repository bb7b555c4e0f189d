/*
 * Builds a small form in code and sends the trimmed code to verifyCommunityCode. On success, the
 * persona count and the join_community flag choose one of three endings. It can return the
 * community, its single persona and the code without joining. It can join with the single persona
 * and return the community. Or it can hand off to SelectPersonaActivity and relay that result with
 * the code added. A failure of either request shows the invalid-code text, and the next edit hides
 * it again.
 */
package com.dorralia.raftr.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.doAfterTextChanged
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.body.JoinCommunityBody
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.common.activityResults.ActivityResults
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import java.io.Serializable

/**
 * Joins another community with its access code: the code names the community; a community with
 * one persona is joined at once, otherwise SelectPersonaActivity picks it. The result carries
 * "community". With "join_community" false (sign-up) nothing is joined: the result carries the
 * "community", its "persona" and the "code".
 */
class CodeInputActivity : BaseActivity() {

    /**
     * Holds the verify and join subscriptions so that onDestroy can dispose them before the
     * activity goes away.
     */
    private val disposables = CompositeDisposable()
    private lateinit var codeInput: EditText
    private lateinit var error: TextView

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. On RESULT_OK the picker's intent is passed back with the trimmed code
     * added. If the picker sent no intent, RESULT_OK goes back with no data. Any other result
     * leaves this screen open for another try.
     */
    private val personaResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        ActivityResults.checkResult(it) { ok, data ->
            if (ok) {
                setResult(Activity.RESULT_OK, data?.putExtra("code", codeInput.text.toString().trim()))
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        codeInput = EditText(this).apply { setHint(R.string.access_code) }
        error = TextView(this).apply {
            setText(R.string.invalid_code)
            visibility = android.view.View.GONE
        }
        val next = Button(this).apply {
            setText(R.string.next)
            isEnabled = false
            // The field is read at click time and trimmed, so surrounding spaces never reach the
            // server.
            setOnClickListener { verifyCode(codeInput.text.toString().trim()) }
        }
        // Any edit hides a shown error and enables Next only for non-blank text. For example, "
        // " keeps Next disabled.
        codeInput.doAfterTextChanged {
            error.visibility = android.view.View.GONE
            next.isEnabled = !it.isNullOrBlank()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@CodeInputActivity).apply {
                setText(R.string.enter_access_code)
                textSize = 20f
            })
            addView(codeInput)
            addView(error)
            addView(next)
        })
        trackPageViewed()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun verifyCode(code: String) {
        // The request runs on the io scheduler and delivers on the main thread, because both
        // callbacks touch views.
        disposables.add(RaftrApiService.getInstance().verifyCommunityCode(mapOf("code" to code))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Community>() {
                override fun onNext(community: Community) = onCommunityFound(community, code)

                override fun onError(e: Throwable) {
                    // Keeps the base observer's error handling, then shows the invalid-code text
                    // under the field.
                    super.onError(e)
                    error.visibility = android.view.View.VISIBLE
                }
            }))
    }

    private fun onCommunityFound(community: Community, code: String) {
        // A missing persona list counts as empty. Zero personas, like several, fall through to the
        // picker below.
        val personas = community.personas.orEmpty()
        val join = intent.getBooleanExtra("join_community", true)
        // Sign-up case: nothing is joined here. The caller gets back the community, its only
        // persona and the code.
        if (personas.size == 1 && !join) {
            setResult(Activity.RESULT_OK, Intent().putExtra("community", community as Serializable)
                .putExtra("persona", personas[0]).putExtra("code", code))
            finish()
            return
        }
        // Joining case with one persona: it joins with that persona's pk as a string plus the
        // code. Once the server answers, it returns only the community.
        if (personas.size == 1) {
            disposables.add(RaftrApiService.getInstance()
                .joinCommunityObservable(community.pk, JoinCommunityBody(personas[0].pk.toString(), code))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onNext(body: ResponseBody) {
                        setResult(Activity.RESULT_OK, Intent().putExtra("community", community as Serializable))
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        error.visibility = android.view.View.VISIBLE
                    }
                }))
            return
        }
        // Zero or several personas: the picker gets the list, the community, the join flag and the
        // code, and its answer comes back through personaResult.
        personaResult.launch(Intent(this, SelectPersonaActivity::class.java).apply {
            putExtra("personas_list", ArrayList(personas))
            putExtra("community", community as Serializable)
            putExtra("join_community", join)
            putExtra("code", code)
        })
    }

    override fun getPageName(): String = "Code Input"

    override fun getBasePresenter(): BasePresenter? = null
}
