/*
 * Inflates the layout and binds it through the base activity's mainContainer. It builds a
 * ForgotPasswordPresenter from its model and a view on the shared bus, and starts it with the
 * email extra, which may be null. getBasePresenter exposes the presenter to the base activity.
 */
package com.dorralia.raftr.activities

import android.os.Bundle
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.databinding.ActivityForgotPasswordBinding
import com.dorralia.raftr.mvp.model.ForgotPasswordModel
import com.dorralia.raftr.mvp.presenter.ForgotPasswordPresenter
import com.dorralia.raftr.mvp.view.ForgotPasswordView
import com.dorralia.raftr.utils.BusProvider

/** Asks for a password reset email; the "email" extra prefills the field. */
class ForgotPasswordActivity : BaseActivity() {

    private var presenter: ForgotPasswordPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        val binding = ActivityForgotPasswordBinding.bind(mainContainer!!.getChildAt(0))
        presenter = ForgotPasswordPresenter(ForgotPasswordModel(), ForgotPasswordView(this, BusProvider.getInstance(), binding))
        presenter?.initialize(intent.getStringExtra("email"))
        trackPageViewed()
    }

    override fun getPageName(): String = "Forgot Password"

    override fun getBasePresenter(): BasePresenter? = presenter
}
