/*
 * Shows the demographics a new user can sign up as, or sends them to enter a registration code
 * instead. onCreate loads the demographics into SelectDemographicView, which shares the app bus
 * with this activity. A CodeClickedEvent on the bus opens CodeInputActivity through codeResult,
 * and a successful result is passed on unchanged as this activity's own result.
 */
package com.dorralia.raftr.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Demographic
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.events.CodeClickedEvent
import com.dorralia.raftr.mvp.view.SelectDemographicView
import com.dorralia.raftr.utils.BusProvider
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Sign-up: who the user signs up as (the demographics of the communities open to sign-up), or a
 * registration code instead. The result carries the "demographic" chosen, or the "community",
 * "persona" and "code" that the code names.
 */
class SelectDemographicActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    /**
     * Registered as a field so the launcher exists before the activity starts; on a result that is
     * not ok nothing happens and the user stays on this screen.
     */
    private val codeResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        ActivityResults.checkResult(it) { ok, data ->
            if (ok) {
                // The code screen's data is forwarded as it came, so the caller reads the same
                // extras from either screen.
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_demographic)
        // The view posts to the same bus this activity listens on, which is how the code button
        // reaches onCodeClicked.
        val view = SelectDemographicView(this, BusProvider.getInstance())
        disposables.add(RaftrApiService.getInstance().getDemographics()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Demographic>>() {
                override fun onNext(result: PagedResult<Demographic>) = view.initList(result.result)
            }))
        trackPageViewed()
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so bus events sent while stopped do not reach this
        // activity.
        BusProvider.register(this)
    }

    override fun onStop() {
        BusProvider.unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    @Subscribe
    fun onCodeClicked(event: CodeClickedEvent) {
        // "join_community" is false because here the code is used for signing up rather than
        // joining from inside the app.
        codeResult.launch(Intent(this, CodeInputActivity::class.java).putExtra("join_community", false))
    }

    override fun getPageName(): String = "Select Demographic"

    override fun getBasePresenter(): BasePresenter? = null
}
