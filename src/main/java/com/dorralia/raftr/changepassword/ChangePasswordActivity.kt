/*
 * Asks the server to send a password reset link to the signed-in profile's email and reports the
 * result in a dialog. The email is read once in onCreate. The RxJava request runs on the io
 * scheduler and reports on the main thread. Its subscription sits in a CompositeDisposable that
 * onDestroy clears.
 */
package com.dorralia.raftr.changepassword

import android.os.Bundle
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.ActivityChangePasswordBinding
import com.dorralia.raftr.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/** Sends a link for setting a new password to the signed-in account's email. */
class ChangePasswordActivity : BaseActivityKt() {

    private lateinit var binding: ActivityChangePasswordBinding
    /**
     * Holds the reset request so that onDestroy can dispose it.
     */
    private val disposables = CompositeDisposable()

    /**
     * This screen uses neither a view model nor a presenter, so both base-class hooks return null.
     */
    override val viewModel: BaseViewModel? = null

    override fun getBasePresenter(): BasePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChangePasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Read once; the click handler keeps this value even if the profile changes later.
        val email = sharedPreferences.ownProfile?.email
        binding.message.text = getString(R.string.change_password_message, email ?: "")
        binding.back.setOnClickListener { finish() }
        // With a null or empty email the button does nothing.
        binding.sendButton.setOnClickListener { if (!email.isNullOrEmpty()) sendLink(email) }
    }

    private fun sendLink(email: String) {
        // Stays disabled while the request is in flight, so repeated taps send no further
        // requests.
        binding.sendButton.isEnabled = false
        binding.loading.visibility = View.VISIBLE
        disposables.add(
            RaftrApiService.getInstance().resetPassword(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    // The button is not re-enabled on success, because the dialog's button
                    // finishes the screen.
                    override fun onNext(response: ResponseBody) {
                        binding.loading.visibility = View.GONE
                        ViewUtils.makeAlertDialog(
                            this@ChangePasswordActivity, R.string.change_password_link_sent, R.string.ok,
                            { dialog, _ -> dialog.dismiss(); finish() }
                        ).show()
                    }

                    override fun onError(e: Throwable) {
                        binding.loading.visibility = View.GONE
                        // Re-enabled only on error, so the user can retry.
                        binding.sendButton.isEnabled = true
                        ViewUtils.showErrorDialog(this@ChangePasswordActivity, getString(R.string.oops_default_message))
                    }
                })
        )
    }

    override fun onDestroy() {
        // clear disposes the pending request, so neither callback touches views after destruction.
        disposables.clear()
        super.onDestroy()
    }
}
