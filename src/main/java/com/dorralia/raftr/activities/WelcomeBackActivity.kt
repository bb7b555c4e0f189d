/*
 * Shows the sign-in screen for a returning user through a WelcomeBackPresenter and offers
 * biometric login when strong biometrics are available. The presenter reports back through three
 * lambdas: one stores the FCM token, one saves the signed-in profile and sets the analytics user
 * id, and one removes the cached profile when the user switches account. Biometric login reads an
 * encrypted credential blob from private "biometric_prefs" storage and unlocks a decryption cipher
 * through a BiometricPrompt. It then splits the decrypted text into email and password for
 * presenter.logIn.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)
package com.dorralia.raftr.activities

import android.content.Context
import android.os.Bundle

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt

import com.google.firebase.analytics.FirebaseAnalytics
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.biometric.BiometricPromptUtils
import com.dorralia.raftr.biometric.CryptographyManager
import com.dorralia.raftr.databinding.ActivityWelcomeBackBinding
import com.dorralia.raftr.mvp.model.WelcomeBackModel
import com.dorralia.raftr.mvp.presenter.WelcomeBackPresenter
import com.dorralia.raftr.mvp.view.WelcomeBackView
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils

import org.koin.android.ext.android.getKoinScope

class WelcomeBackActivity : BaseActivity() {

    /**
     * Resolved from the Koin scope on first use, under a lock, so the presenter callbacks can
     * reach it at any time.
     */
    private val sharedPreferences: RaftrData by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get()
    }
    private val cryptographyManager = CryptographyManager()
    /**
     * Reads storage again on each call, so a credential blob saved while this screen is open is
     * found on the next tap.
     */
    private fun getCiphertextWrapper() = cryptographyManager.getCiphertextWrapperFromSharedPrefs(
        RaftrApplication.raftrApplication.applicationContext,
        "biometric_prefs",
        Context.MODE_PRIVATE,
        "ciphertext_wrapper"
    )

    private lateinit var binding: ActivityWelcomeBackBinding

    private var biometricPrompt: BiometricPrompt? = null

    private var presenter: WelcomeBackPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_back)

        // Binds to a view inside mainContainer instead of inflating, and it must run before
        // setupBiometrics, which styles and wires that button.
        binding = ActivityWelcomeBackBinding.bind(mainContainer!!.findViewById(R.id.welcome_back_container))

        setupBiometrics()

        // The biometric path calls presenter?.logIn, so a missing presenter means a successful
        // scan does nothing.
        presenter = WelcomeBackPresenter(
            WelcomeBackModel(),
            WelcomeBackView(
                this,
                BusProvider.getInstance(),
                binding
            ),
            { onChangeUser() },
            { profile -> onLoggedIn(profile) },
            { token -> onFcmTokenUpdated(token) }
        )
        presenter?.initialize()

        trackPageViewed()
    }

    override fun getPageName() = "Account Welcome Back (cache)"

    private fun onFcmTokenUpdated(token: String) {
        sharedPreferences.fcmToken = token
    }

    private fun onLoggedIn(profile: Profile) {
        sharedPreferences.ownProfile = profile
        FirebaseAnalytics.getInstance(this).setUserProperty("user_id", profile.analyticsId)
    }

    private fun onChangeUser() {
        sharedPreferences.removeProfile()
    }

    override fun getBasePresenter() = presenter

    private fun setupBiometrics() {
        ThemeUtils.setImageTintColor(binding.biometricLogin, ColorHelper.primaryColor)

        val biometricManager = BiometricManager.from(this)
        // Any result other than success, such as missing hardware or no enrolled biometrics, leads
        // to the not-set-up dialog.
        when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                binding.biometricLogin.setOnClickListener {
                    // With no saved blob there is nothing to decrypt, so the user is told how to
                    // enable biometric login instead.
                    if (getCiphertextWrapper() != null) showBiometricPromptForDecryption()
                    else showEnableBiometricsDialog()
                }
            }
            else -> {
                binding.biometricLogin.setOnClickListener {
                    showNoBiometricsSetUpDialog()
                }
            }
        }
    }

    private fun showBiometricPromptForDecryption() {
        getCiphertextWrapper()?.let { textWrapper ->
            val secretKeyName = getString(R.string.biometric_encryption_key)
            // The cipher is set up with the saved initialization vector, and wrapping it in a
            // CryptoObject makes it usable only after the user authenticates.
            val cipher = cryptographyManager.getInitializedCipherForDecryption(
                secretKeyName, textWrapper.initializationVector
            )
            // Kept in a field so the prompt stays referenced while authentication is under way.
            biometricPrompt = BiometricPromptUtils.createBiometricPrompt(
                this,
                { authResult -> decryptServerTokenFromStorage(authResult) }
            )
            val promptInfo = BiometricPromptUtils.createPromptInfo(this)
            biometricPrompt?.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
        }
    }

    // Called when the biometric login succeeds.
    private fun decryptServerTokenFromStorage(authResult: BiometricPrompt.AuthenticationResult) {
        getCiphertextWrapper()?.let { textWrapper ->
            authResult.cryptoObject?.cipher?.let {
                val credentialString = cryptographyManager.decryptData(textWrapper.ciphertext, it)
                val credentialList = credentialString.split("<>")
                if (credentialList.size > 1){
                    val emailAddress = credentialList[0]
                    val password = credentialList[1]
                    presenter?.logIn(emailAddress, password)
                }
            }
        }
    }

    /**
     * Informational only: OK dismisses the dialog and no state changes.
     */
    private fun showEnableBiometricsDialog() {
        ViewUtils.makeAlertDialog(
            this,
            getString(R.string.enable_biometric_login),
            getString(R.string.enable_biometric_login_message),
            R.string.ok, { d, _ -> d.dismiss() },
            0, null, true
        ).show()
    }

    /**
     * Shown whenever strong biometrics cannot be used; it only dismisses and never retries.
     */
    private fun showNoBiometricsSetUpDialog() {
        ViewUtils.makeAlertDialog(
            this,
            getString(R.string.biometrics_not_recognized),
            getString(R.string.biometrics_not_setup),
            R.string.ok, { d, _ -> d.dismiss() },
            0, null, true
        ).show()
    }
}
