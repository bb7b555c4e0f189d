/*
 * Phone verification screen that builds its presenter from intent extras and offers a way back to
 * email. The layout's verify_phone_container is bound for the view. One presenter initializer is
 * then chosen by which extras are present. The try-email button closes the screen with a cancelled
 * result.
 */
package com.dorralia.raftr.activities

import android.os.Bundle
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Phone
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.databinding.ActivityVerifyPhoneBinding
import com.dorralia.raftr.mvp.model.VerifyPhoneModel
import com.dorralia.raftr.mvp.presenter.VerifyPhonePresenter
import com.dorralia.raftr.mvp.view.VerifyPhoneView
import com.dorralia.raftr.utils.BusProvider

class VerifyPhoneActivity : BaseActivity() {

    private var presenter: VerifyPhonePresenter? = null
    private lateinit var binding: ActivityVerifyPhoneBinding

    public override fun getBasePresenter(): BasePresenter? {
        return presenter
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_phone)

        // The binding covers only the container inside mainContainer; the !! throws if
        // mainContainer is null.
        binding = ActivityVerifyPhoneBinding.bind(mainContainer!!.findViewById(R.id.verify_phone_container))

        val model = VerifyPhoneModel()
        val view = VerifyPhoneView(this, BusProvider.getInstance(), binding)
        presenter = VerifyPhonePresenter(model, view)
        val email = intent.getStringExtra("email")
        val persona = intent.getSerializableExtra("persona") as Persona?
        val community = intent.getSerializableExtra("community") as Community?
        val invitationCode = intent.getStringExtra("registration_code")
        val phone = intent.getStringExtra("phone")
        val password = intent.getStringExtra("password")
        val phoneObj = intent.getSerializableExtra("phone_obj") as Phone?
        when {
            persona != null -> {
                presenter!!.initialize(phone, email, password, community, persona, invitationCode)
            }
            phoneObj != null -> {
                presenter!!.initialize(phoneObj)
            }
            else -> {
                presenter!!.initialize(phone)
            }
        }
        setupView()
    }
    private  fun setupView(){
        binding.tryEmailButton.apply {
            setOnClickListener {
                onTryEmailClicked()
            }
        }
    }

    private fun onTryEmailClicked() {
        // RESULT_CANCELED goes to any caller that started this screen for a result.
        setResult(RESULT_CANCELED)
        finish()
    }
}
