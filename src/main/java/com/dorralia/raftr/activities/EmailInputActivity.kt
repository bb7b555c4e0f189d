/*
 * Binds EmailInputView to the email layout and reacts to three bus events from it. A confirmed
 * email is checked against the community's domains and forwarded with all incoming extras to
 * CreatePasswordActivity. A domain request goes to the server and then opens
 * VerifyCommunityActivity. An SSO click opens the optional SSO login. A registration code from an
 * earlier step waives the domain check.
 */
package com.dorralia.raftr.activities

import android.content.Intent
import android.os.Bundle
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Demographic
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.databinding.ActivityEmailInputBinding
import com.dorralia.raftr.events.emailinput.MailConfirmedEvent
import com.dorralia.raftr.events.emailinput.RequestAddDomainEvent
import com.dorralia.raftr.events.emailinput.SSOLoginClickEvent
import com.dorralia.raftr.mvp.view.EmailInputView
import com.dorralia.raftr.optionalSSOLogin.OptionalSSOLoginActivity
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import java.io.Serializable

/**
 * Sign-up: the email. An address of the community's domains (any address with a registration
 * code) goes on to the password; another one may ask the community to let it in; members whose
 * persona signs in through SSO are offered the school's login.
 */
class EmailInputActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    private lateinit var view: EmailInputView
    /**
     * Read once from the extras in onCreate. When it is null, no domain ever matches and domain
     * requests are skipped.
     */
    private var community: Community? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_input)
        view = EmailInputView(this, BusProvider.getInstance(), ActivityEmailInputBinding.bind(mainContainer!!.getChildAt(0)))
        community = intent.getSerializableExtra("community") as Community?
        val withCode = intent.getStringExtra("registration_code") != null
        // The presence of a registration code fills both flag parameters of initView.
        view.initView(
            community,
            intent.getSerializableExtra("demographic") as Demographic?,
            intent.getSerializableExtra("persona") as Persona?,
            withCode,
            withCode
        )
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
        disposables.clear()
        super.onDestroy()
    }

    @Subscribe
    fun onMailConfirmed(event: MailConfirmedEvent) {
        val domain = event.email.substringAfter("@")
        val ofCommunity = community?.emailDomains.orEmpty().any { it.removePrefix("@").equals(domain, true) }
        // With a registration code any domain goes through. Without one, a foreign domain only
        // shows the warning and the flow stops here.
        if (!ofCommunity && intent.getStringExtra("registration_code") == null) return view.showDomainWarning()
        startActivity(Intent(this, CreatePasswordActivity::class.java).putExtras(intent).putExtra("email", event.email))
    }

    @Subscribe
    fun onRequestAddDomain(event: RequestAddDomainEvent) {
        // Does nothing without a community, because the request needs its pk.
        val community = community ?: return
        // Both the success and the error callback hide the overlay again.
        showWaitOverlay()
        disposables.add(RaftrApiService.getInstance().requestAddDomain(community.pk, mapOf("email" to event.email))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    hideWaitOverlay()
                    startActivity(Intent(this@EmailInputActivity, VerifyCommunityActivity::class.java).apply {
                        putExtra("emailSelected", event.email)
                        putExtra("community", community as Serializable)
                        putExtra("domain_request", true)
                    })
                }

                // Any failure shows the generic error dialog and leaves the user on this screen.
                override fun onError(e: Throwable) {
                    hideWaitOverlay()
                    ViewUtils.showErrorDialog(this@EmailInputActivity, getString(R.string.oops_default_message))
                }
            }))
    }

    @Subscribe
    fun onSSOLoginClicked(event: SSOLoginClickEvent) {
        // The community is passed even when null, cast as a nullable Serializable.
        startActivity(Intent(this, OptionalSSOLoginActivity::class.java).putExtra("community", community as Serializable?))
    }

    override fun getPageName(): String = "Account Create"

    override fun getBasePresenter(): BasePresenter? = null
}
