/*
 * Builds a single-choice list of persona names in code and enables the Next button once a row is
 * tapped. It then either returns the pick at once or first joins the community through the API.
 * The chosen persona lives in the selected field, which the list's click listener and the button's
 * listener share. The join request is held in disposables, which onDestroy clears, so a reply
 * arriving after the screen closes is not handled. A result is set only after a successful join or
 * when no join is needed.
 */
package com.dorralia.raftr.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.body.JoinCommunityBody
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import java.io.Serializable

/**
 * Picks who the user is in a community ("personas_list" of "community"). With "join_community"
 * the community is joined as that persona (with the "code" extra, if any); the result carries
 * "community" and "persona".
 */
class SelectPersonaActivity : BaseActivity() {

    /**
     * Holds the join request so onDestroy can clear it; clearing disposes it, so onNext and
     * onError no longer run after that.
     */
    private val disposables = CompositeDisposable()
    /**
     * Null until a row is tapped; the button stays disabled until then, so its listener only acts
     * once a persona is set.
     */
    private var selected: Persona? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        val personas = (intent.getSerializableExtra("personas_list") as? List<Persona>).orEmpty()
        val community = intent.getSerializableExtra("community") as Community?
        val button = Button(this).apply {
            setText(R.string.next)
            isEnabled = false
            setOnClickListener { selected?.let { onPersonaChosen(community, it) } }
        }
        val list = ListView(this).apply {
            choiceMode = AbsListView.CHOICE_MODE_SINGLE
            // Rows are the persona names in the same order as personas, so the click position
            // indexes straight into personas in the listener below.
            adapter = ArrayAdapter(this@SelectPersonaActivity, android.R.layout.simple_list_item_single_choice, personas.map { it.name })
            setOnItemClickListener { _, _, position, _ ->
                selected = personas[position]
                button.isEnabled = true
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@SelectPersonaActivity).apply {
                // Falls back from displayName to name to an empty string, so the format argument
                // is always filled even without a community.
                text = getString(R.string.select_persona_title, community?.displayName ?: community?.name ?: "")
                textSize = 20f
            })
            // Height 0 with weight 1 gives the list all the space left between the title and the
            // button.
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(button)
        })
        trackPageViewed()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun onPersonaChosen(community: Community?, persona: Persona) {
        // Without a community there is nothing to join, so the pick is returned directly, as it is
        // when the caller did not ask to join.
        if (community == null || !intent.getBooleanExtra("join_community", false)) {
            finishWith(community, persona)
            return
        }
        // Sends the persona's pk as a string together with the optional invite code; the call runs
        // on the io scheduler and its callbacks run on the main thread.
        disposables.add(RaftrApiService.getInstance()
            .joinCommunityObservable(community.pk, JoinCommunityBody(persona.pk.toString(), intent.getStringExtra("code")))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) = finishWith(community, persona)

                // On failure the screen stays open with the selection kept, so tapping Next again
                // sends the join once more.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    ViewUtils.showErrorDialog(this@SelectPersonaActivity, getString(R.string.oops_default_message))
                }
            }))
    }

    private fun finishWith(community: Community?, persona: Persona) {
        setResult(Activity.RESULT_OK, Intent().apply {
            // The cast selects the Serializable overload of putExtra for a community that may be
            // null.
            putExtra("community", community as Serializable?)
            putExtra("persona", persona)
        })
        finish()
    }

    override fun getPageName(): String = "Select Persona"

    override fun getBasePresenter(): BasePresenter? = null
}
