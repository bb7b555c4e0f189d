/*
 * Drives the first sign-up step. onCreate builds a search list and at once launches
 * SelectDemographicActivity, whose result either ends this screen, skips the search when a
 * community came back, or stores the demographic and starts loading. FindCommunityModel answers
 * through bus events. Fetched pages are filtered by demographic and appended to communities and
 * the adapter side by side. Tapping a row loads that community's detail, and its persona count
 * chooses between SelectPersonaActivity and going straight to EmailInputActivity.
 */
package com.dorralia.raftr.activities

import android.content.Intent
import android.os.Bundle
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.doAfterTextChanged
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.SignUpDemographicsAdapter
import com.dorralia.raftr.api.entities.Demographic
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.events.FetchCommunityFailedEvent
import com.dorralia.raftr.events.findschool.CommunityReceivedEvent
import com.dorralia.raftr.events.findschool.SchoolsFetchSuccessEvent
import com.dorralia.raftr.mvp.model.FindCommunityModel
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe
import java.io.Serializable

/**
 * The first step of signing up: who the user signs up as (SelectDemographicActivity, which may name
 * the community by a registration code instead), the community (school) of that demographic found
 * by name, who the user is in it (SelectPersonaActivity when it has several personas), then the
 * email step.
 */
class FindCommunityActivity : BaseActivity() {

    /**
     * Holds the query, the paging and the selected community. Its results arrive as bus events,
     * which this screen only receives between onStart and onStop.
     */
    private val model = FindCommunityModel()
    /**
     * Kept index-aligned with the adapter's names: both get the same filtered items in the same
     * order and are cleared together, so a list position finds its community here.
     */
    private val communities = mutableListOf<Community>()
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Stays null when the picker sent no demographic, and null lets every community through the
     * filter.
     */
    private var demographic: Demographic? = null

    private val demographicResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        ActivityResults.checkResult(it) { ok, data ->
            val community = data?.getSerializableExtra("community") as Community?
            when {
                // Cancelling the demographic choice ends sign-up here.
                !ok -> finish()
                // A community named by a code skips the search, and its persona and code go
                // straight to the email step.
                community != null -> continueSignUp(community, data?.getSerializableExtra("persona") as Persona?, data?.getStringExtra("code"))
                else -> {
                    // Without a community, the chosen demographic narrows the list and the first
                    // page is requested.
                    demographic = data?.getSerializableExtra(SignUpDemographicsAdapter.EXTRA_DEMOGRAPHIC) as Demographic?
                    model.getCommunities()
                }
            }
        }
    }

    private val personaResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Uses the community the model kept from the detail fetch. A cancelled pick leaves the
        // user on the list.
        ActivityResults.checkResult(it) { ok, data ->
            if (ok) model.selectedCommunity?.let { c -> continueSignUp(c, data?.getSerializableExtra("persona") as Persona?) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        val search = EditText(this).apply {
            setHint(R.string.find_your_community)
            // Blank or spaces-only text is passed to the model as a null query. Each change
            // restarts paging and empties both lists before the first page is fetched again.
            doAfterTextChanged { text ->
                model.setSearchQuery(text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
                model.resetPagination()
                communities.clear()
                adapter.clear()
                model.getCommunities()
            }
        }
        val list = ListView(this).apply {
            adapter = this@FindCommunityActivity.adapter
            setOnItemClickListener { _, _, position, _ ->
                showWaitOverlay()
                // Loads the full record. CommunityReceivedEvent or FetchCommunityFailedEvent hides
                // the overlay again.
                model.getCommunityDetail(communities[position].pk)
            }
            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
                override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                    // Asks for the next page once the last row is visible. For example, with 20
                    // rows and rows 12 to 19 shown, 12 + 8 >= 20. total > 0 keeps an empty list
                    // from asking. This fires on every scroll callback while at the bottom, not
                    // once per page.
                    if (total > 0 && first + visible >= total) model.getCommunities()
                }
            })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@FindCommunityActivity).apply {
                setText(R.string.find_your_community)
                textSize = 20f
            })
            addView(search)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // Sign-up starts with the demographic picker shown over this screen.
        demographicResult.launch(Intent(this, SelectDemographicActivity::class.java))
        trackPageViewed()
    }

    override fun onStart() {
        super.onStart()
        BusProvider.register(this)
    }

    override fun onStop() {
        BusProvider.unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        model.clearDisposable()
        super.onDestroy()
    }

    @Subscribe
    fun onSchoolsFetched(event: SchoolsFetchSuccessEvent) {
        // Keeps only communities whose demographic pk equals the chosen one. With no demographic
        // chosen, the whole page is kept.
        val ofDemographic = event.communities.filter { demographic == null || it.demographic?.pk == demographic?.pk }
        communities.addAll(ofDemographic)
        // Shows displayName, falling back to name.
        adapter.addAll(ofDemographic.map { it.displayName ?: it.name })
    }

    @Subscribe
    fun onFetchFailed(event: FetchCommunityFailedEvent) {
        hideWaitOverlay()
        ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
    }

    @Subscribe
    fun onCommunityReceived(event: CommunityReceivedEvent) {
        hideWaitOverlay()
        // Reads the model's selected community rather than the event, and does nothing without it.
        val community = model.selectedCommunity ?: return
        val personas = community.personas.orEmpty()
        // Several personas go to the picker. One or none go straight on, and none is passed as a
        // null persona.
        if (personas.size > 1) {
            personaResult.launch(Intent(this, SelectPersonaActivity::class.java).apply {
                putExtra("personas_list", ArrayList(personas))
                putExtra("community", community as Serializable)
            })
        } else {
            continueSignUp(community, personas.firstOrNull())
        }
    }

    /**
     * Every path ends here. A null code is still put, so the email step finds no registration code
     * and applies the domain check.
     */
    private fun continueSignUp(community: Community, persona: Persona?, code: String? = null) {
        startActivity(Intent(this, EmailInputActivity::class.java).apply {
            putExtra("community", community as Serializable)
            putExtra("persona", persona)
            putExtra("demographic", demographic)
            putExtra("registration_code", code)
        })
    }

    override fun getPageName(): String = "Find Community"

    override fun getBasePresenter(): BasePresenter? = null
}
