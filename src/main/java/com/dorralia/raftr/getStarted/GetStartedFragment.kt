/*
 * Runs the sign-in screen: the user types an email or phone number, chooses a login path, and is
 * routed onward after authenticating. Each edit of the login input is sorted into a phone or email
 * case. A valid email asks the shared view model for login options, and the answer decides whether
 * to show the password, SSO or no-account UI. Login results come back as states in the order
 * token, profile, then FCM token, and each is stored in both sharedPreferences and the host
 * activity's raftrData before startHomeActivity picks the next screen. Biometric login keeps the
 * typed credentials encrypted by a biometric-unlocked cipher in private preferences, and later
 * decrypts them and replays them into logIn.
 */
package com.dorralia.raftr.getStarted

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.activities.FindCommunityActivity
import com.dorralia.raftr.activities.ForgotPasswordActivity
import com.dorralia.raftr.activities.VerifyPhoneActivity
import com.dorralia.raftr.activities.WebViewActivity
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.account.TrackAccount
import com.dorralia.raftr.api.entities.LoginResponse
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.login.LoginOptions
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.ErrorState
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.biometric.BiometricPromptUtils
import com.dorralia.raftr.biometric.CiphertextWrapper
import com.dorralia.raftr.biometric.CryptographyManager
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentGetStartedBinding
import com.dorralia.raftr.importantnudge.model.AlertMessage
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.onboarding.OnboardingIntroActivity
import com.dorralia.raftr.onboarding.hasOnboardingEnabled
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.suspendordelete.AccountSuspendedDeletedActivity
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.NetworkUtils
import com.dorralia.raftr.utils.ViewUtils
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import timber.log.Timber
import java.io.IOException
import java.util.Locale

/**
 * Has to be hosted by GetStartedActivity, because onViewCreated casts the host activity to that
 * type to reach its raftrData.
 */
class GetStartedFragment : BaseFragment() {

    /**
     * sharedViewModel scopes the view model to the host activity, so its loginOptions and LiveData
     * are shared with the activity's other fragments and survive this fragment's view being
     * recreated.
     */
    override val viewModel: GetStartedViewModel by sharedViewModel()

    /**
     * Holds the password field callback registered in setupUi; it clears the password error and
     * rechecks whether login can be enabled.
     */
    private val passwordChangeListener = AfterTextWatcher()
    /**
     * Holds the login input callback registered in setupUi that decides between the phone path and
     * the email path.
     */
    private val accountInputChangeListener = AfterTextWatcher()

    /**
     * Email passed in the arguments; when it is not empty, setupUi writes it into the login input.
     */
    private var emailSelected: String? = null
    /**
     * Starts as the community from the arguments and is replaced by options.community whenever
     * login options arrive; it supplies the SSO button label and the pk in the SSO URL, and SSO
     * does nothing while it is null.
     */
    private var community: Community? = null
    private var isPasswordVisible = false
    /**
     * Becomes true only when the user confirms the enable-biometrics dialog; startHomeActivity
     * reads it after the next login to offer storing the credentials.
     */
    private var showBiometricPrompt = false
    /**
     * Seven or more digits and nothing else: a national number such as 5551234 matches, so the
     * country picker is shown.
     */
    private val initialPhoneRegex = "^\\d{7,}$".toRegex()
    /**
     * Ten or more digits, e.g. 5551234567, counts as a complete number and also reveals the
     * send-code button.
     */
    private val completePhoneRegex = "^\\d{10,}$".toRegex()
    private val completeMailRegex = "^\\S+@\\S+\\.\\S+$".toRegex()
    /**
     * Attached to the login input in setupUi only when it is non-null.
     */
    private var formatWatcher: PhoneNumberFormattingTextWatcher? = null
    private val cryptographyManager = CryptographyManager()
    /**
     * Assigned in showBiometricPromptForDecryption before authenticate is called; reading it
     * before that would throw.
     */
    private lateinit var biometricPrompt: BiometricPrompt

    /**
     * Registered in a property initializer because registerForActivityResult must be called before
     * the fragment is created. A successful phone verification finishes the host activity; other
     * results leave the screen open.
     */
    private val phoneCodeActivityResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result, { success, _ ->
            if(success) {
                activity?.finish()
            }
        })
    }

    lateinit var binding: FragmentGetStartedBinding

    lateinit var raftrData: RaftrData

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        binding = FragmentGetStartedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before setupUi and the observers, since the state handlers write into
        // raftrData.
        raftrData = (requireActivity() as GetStartedActivity).raftrData
        // getSerializableCompat reads the Community through the API that matches the platform
        // version; the value may be null when newInstance was given a null community.
        community = requireArguments().getSerializableCompat("community",Community::class.java)
        emailSelected = requireArguments().getString("emailSelected")
        // The UI and listeners are set up before observing, so views already exist when LiveData
        // redelivers its latest state to the new observer.
        setupUi()
        observeLoadingState()
        observeState()
    }

    /**
     * Sends each GetStartedState from the view model to its handler; observing with
     * viewLifecycleOwner stops delivery once the view is destroyed.
     */
    private fun observeState() = viewModel.liveData.observe(viewLifecycleOwner) {
        it.apply {
            when (this) {
                is GetStartedState.OnClickTermsOfUse -> onClickTermsOfUse()
                is GetStartedState.OnClickPrivacyPolicy -> onClickPrivacyPolicy()
                is GetStartedState.OnLoginOptionsReceived -> onLoginOptionsReceived(options)
                is GetStartedState.OnLoginSuccess -> onLoginSuccess(loginResponse)
                is GetStartedState.OnProfileReceived -> onProfileReceived(profile)
                is GetStartedState.OnFcmTokenUpdated -> onFcmTokenUpdate(fcmToken)
                is GetStartedState.OnNudgesReceived -> onNudgesReceived(nudges)
                is GetStartedState.OnAlertMessagesReceived -> onAlertMessagesReceived(alertMessages)
            }
        }
    }

    private fun onAlertMessagesReceived(alertMessages: List<AlertMessage>) {
        raftrData.alertMessages = alertMessages
    }

    /**
     * Maps the view model's loading state to the full-screen loading overlay.
     */
    private fun observeLoadingState() = viewModel.getLoadingState().observe(viewLifecycleOwner) {
        it.apply {
            when (this) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
            }
        }
    }

    /**
     * Only an OnPair error with the Forbidden reason marks the password as wrong, and OnPair
     * errors with any other reason change nothing. Every other error state shows the
     * connection-issues view, which tryAgainButton hides again.
     */
    override fun showCustomError(errorState: ErrorState, message: String) {
        when (errorState) {
            is ErrorState.OnPair ->  {
                if (errorState.errorType.first == NetworkUtils.ErrorReason.Forbidden) {
                    showPasswordError()
                }
            }
            else -> showConnectionIssues()
        }
    }

    private fun showConnectionIssues() {
        binding.connectionIssuesView.visibility = View.VISIBLE
    }

    private fun hideConnectionIssues() {
        binding.connectionIssuesView.visibility = View.GONE
    }

    override fun hideLoading() {
        binding.loading.root.visibility = View.GONE
    }

    private fun showLoading() {
        binding.loading.root.visibility = View.VISIBLE
    }

    /**
     * Receives null when fetching the token fails, so navigation still goes ahead without a token.
     */
    private fun onFcmTokenUpdate(fcmToken: String?) {
        sharedPreferences.fcmToken = fcmToken
        raftrData.fcmToken = fcmToken
        startHomeActivity()
    }

    private fun onNudgesReceived(nudges: List<UserNudge>) {
        raftrData.userNudges = nudges
    }

    /**
     * Runs after onLoginSuccess has stored the token. It saves the profile, sends analytics and
     * sets the colour community before deciding whether an FCM token is needed.
     */
    private fun onProfileReceived(profile: Profile) {
        sharedPreferences.ownProfile = profile
        raftrData.ownProfile = profile
        trackLoginSuccess()
        FirebaseAnalytics.getInstance(requireContext()).setUserProperty("user_id", profile.analyticsId)
        ColorHelper.activeCommunity = profile.activeCommunity

        // Read-only profiles skip the FCM token step and navigate at once.
        if (profile.isReadOnly) {
            startHomeActivity()
        } else {
            // The token arrives asynchronously; activity?.apply skips the callback when the
            // fragment is no longer attached. A successful task hands the token and package name
            // to the view model, an unsuccessful one continues with a null token, and the failure
            // listener only logs.
            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                activity?.apply {
                    if(it.isSuccessful) {
                        try {
                            viewModel.updateFcmToken(it.result, applicationContext.packageName)
                        } catch (e: IOException) {
                            Timber.e("Unable to update FCM Token")
                        }
                    } else {
                        onFcmTokenUpdate(null)
                    }
                }
            }
                .addOnFailureListener {
                    Timber.e("Unable to update FCM Token")
                }
        }
    }

    /**
     * When alert messages are present the main screen opens directly. Otherwise onboarding wins
     * over biometric enrollment, which wins over the main screen. Example: no alerts, no
     * onboarding nudge and showBiometricPrompt true leads to the encryption prompt.
     */
    private fun startHomeActivity() {
        if(raftrData.alertMessages.isNullOrEmpty()) {
            when {
                raftrData.userNudges.hasOnboardingEnabled() -> startOnboardingActivity()
                showBiometricPrompt -> showBiometricPromptForEncryption()
                else -> launchHomeActivity()
            }
        } else {
            launchHomeActivity()
        }
    }

    private fun startOnboardingActivity() {
        val intent = Intent(requireContext(), OnboardingIntroActivity::class.java)
        // Clearing the task starts a fresh task for the new screen, so Back cannot return to the
        // login screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or  Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    internal fun launchHomeActivity() {
        val intent = Intent(requireContext(), MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or  Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Only stores the token; navigation waits for the later profile state.
     */
    private fun onLoginSuccess(loginResponse: LoginResponse) {
        raftrData.token = loginResponse.token
        sharedPreferences.token = loginResponse.token
    }

    /**
     * Builds a logged-in event from the active community's demographic name, community name and
     * the analytics id, and sends it through Analytics.
     */
    private fun trackLoginSuccess() {
        val track = Track.createLoggedInTrack(
                profile.activeCommunity.demographic.name,
                profile.activeCommunity.name,
                profile.analyticsId
        )

        Analytics.with(requireContext()).track(track)
    }

    /**
     * Resets the screen first: SSO hidden, login button and sign-up section shown. For an existing
     * account it labels the SSO button with the community's display name, clears errors and shows
     * the password field. If SSO is enabled it shows SSO and hides sign-up. An unknown account
     * gets the no-account error instead.
     */
    private fun onLoginOptionsReceived(options: LoginOptions) = with(binding) {
        community = options.community
        ssoLoginButton.visibility = View.GONE
        showLoginButton()
        showSignInSection()

        if (options.exists) {
            community?.apply {
                ssoLoginButton.text = getString(R.string.login_with_community_name, displayName)
            }
            clearErrors()
            showPasswordSection()

            if (options.ssoEnabled) {
                ssoLoginButton.visibility = View.VISIBLE
                hideSignInSection()
            }
        } else {
            showNoAccountError()
        }
    }

    private fun showPasswordSection() {
        binding.passwordSection.visibility = View.VISIBLE
    }

    private fun hidePasswordSection() {
        binding.passwordSection.visibility = View.GONE
    }

    private fun clearErrors() {
        clearInputError()
        clearPasswordError()
    }

    /**
     * Tints the login input red and hides the password field, so no password can be entered for an
     * account that does not exist.
     */
    private fun showNoAccountError() {
        binding.inputError.visibility = View.VISIBLE
        with(binding) {
            loginInput.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.alert_red)
            )
        }
        hidePasswordSection()
    }

    private fun showPasswordError() =
        with(binding) {
            passwordError.visibility = View.VISIBLE
            passwordInput.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.alert_red)
            )
        }

    /**
     * Restores the primary tint that showNoAccountError replaced with red.
     */
    private fun clearInputError() {
        binding.inputError.visibility = View.GONE
        with(binding) {
            loginInput.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.primary)
            )
        }
    }

    private fun clearPasswordError() =
        with(binding) {
            passwordError.visibility = View.GONE
            passwordInput.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.primary)
            )
        }

    private fun onClickPrivacyPolicy() {
        val intent = Intent(requireContext(), WebViewActivity::class.java)
        intent.putExtra("title", getString(R.string.privacy_policy_title))
        startActivity(intent)
    }

    private fun onClickTermsOfUse() {
        val intent = Intent(requireContext(), WebViewActivity::class.java)
        intent.putExtra("title", getString(R.string.terms_of_use))
        intent.putExtra("terms", true)
        startActivity(intent)
    }

    /**
     * Wires every view once per view creation, starting with the biometric button, whose listener
     * depends on the device's biometric capability.
     */
    private fun setupUi() {
        setupBiometrics()

        with(binding) {
            formatWatcher?.let { loginInput.addTextChangedListener(it) }
            // Lets the country picker read the login input, so its fullNumber and
            // fullNumberWithPlus reflect what was typed.
            phoneCountryPicker.registerCarrierNumberEditText(loginInput)

            val forgotMessage = SpannableString(getString(R.string.forgot_your_password))
            // Characters 0 to 10 are black and 12 to the end are primary; index 11 gets no span,
            // and the string must be at least 12 characters long or setSpan throws.
            forgotMessage.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.black)), 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            forgotMessage.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.primary)),
                12,
                forgotMessage.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            forgotPasswordMessage.text = forgotMessage

            getStartedButton.setOnClickListener {
                startActivity(Intent(requireContext(), FindCommunityActivity::class.java))
            }
            logInLink.setOnClickListener { onLogInClicked() }
            // LinkMovementMethod is required for the ClickableSpans in the terms text to receive
            // taps.
            tosPpMessage.movementMethod = LinkMovementMethod.getInstance()
            tosPpMessage.setText(setTermsAndPrivacyMessage(), TextView.BufferType.SPANNABLE)

            accountInputChangeListener.addEditText(loginInput) {
                val typedInput = loginInput.text.toString()
                val countryCode = phoneCountryPicker.selectedCountryCode
                // Strips the selected country code from the picker's full number, leaving only the
                // national digits for the regex checks.
                val phone = phoneCountryPicker.fullNumber.removePrefix(countryCode)

                // Digits without the country code look like a phone number: offer the code login
                if (phone.matches(initialPhoneRegex) && !typedInput.matches(completeMailRegex)) {
                    phoneCountryPicker.visibility = View.VISIBLE
                    sendCodeButton.visibility = if (phone.matches(completePhoneRegex)) View.VISIBLE else View.GONE
                } else {
                    // Empty input clears the no-account error, so deleting everything resets the
                    // red tint.
                    if (typedInput.isEmpty()) clearInputError()

                    phoneCountryPicker.visibility = View.GONE
                    sendCodeButton.visibility = View.GONE

                    // Only a valid email triggers a login-options lookup; anything else hides the
                    // password field, the SSO button and the login button.
                    if (isValidEmail(typedInput)) {
                        checkEmail()
                        showLoginButton()
                    } else {
                        setNoValidInput()
                        hideLoginButton()
                    }
                    // Rechecked on every non-phone edit, so the login button's enabled state
                    // follows both fields.
                    validateEmailAndPasswordInput()
                }
            }

            // Any password edit removes a previous wrong-password error before revalidating.
            passwordChangeListener.addEditText(passwordInput) {
                clearPasswordError()
                validateEmailAndPasswordInput()
            }

            if (!emailSelected.isNullOrEmpty()) loginInput.setText(emailSelected)
            togglePasswordButton.setOnClickListener { onTogglePasswordVisibilityClicked() }
            forgotPasswordMessage.setOnClickListener { onForgotPasswordClicked() }
            sendCodeButton.setOnClickListener { onSendMeACodeClicked() }
            ssoLoginButton.setOnClickListener { onSSOLoginClicked() }
            tryAgainButton.setOnClickListener { hideConnectionIssues() }
        }
    }

    /**
     * The forgot-password link is shown and hidden together with the login button.
     */
    private fun showLoginButton() = with(binding) {
        logInLink.visibility = View.VISIBLE
        forgotPasswordMessage.visibility = View.VISIBLE
    }

    private fun hideLoginButton() = with(binding) {
        logInLink.visibility = View.GONE
        forgotPasswordMessage.visibility = View.GONE
    }

    private fun hideSignInSection() = with(binding) {
        newLabel.visibility = View.GONE
        getStartedButton.visibility = View.GONE
    }

    private fun showSignInSection() = with(binding) {
        newLabel.visibility = View.VISIBLE
        getStartedButton.visibility = View.VISIBLE
    }

    /**
     * Confirming only sets the flag; the encryption prompt appears after the next successful login
     * through startHomeActivity.
     */
    private fun showEnableBiometricsDialog() {
        ViewUtils.makeAlertDialog(
            requireContext(),
            getString(R.string.enable_biometric_login),
            getString(R.string.enable_biometric_login_message),
            R.string.ok,
            { promptShower, _ ->
                showBiometricPrompt = true
                promptShower.dismiss()
            },
            0,
            null,
            true
        ).show()
    }

    /**
     * Checks once, while the UI is set up, whether strong biometrics can authenticate. If they
     * can, a tap decrypts stored credentials when a wrapper exists and otherwise offers
     * enrollment. If they cannot, a tap explains that biometrics are not set up.
     */
    private fun setupBiometrics() {
        when (BiometricManager.from(requireContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                binding.biometricLogin.setOnClickListener {
                    if (getCiphertextWrapper() != null) {
                        showBiometricPromptForDecryption()
                    } else {
                        showEnableBiometricsDialog()
                    }
                }
            }

            else -> {
                binding.biometricLogin.setOnClickListener {
                    showNoBiometricsSetUpDialog()
                }
            }
        }
    }

    private fun showNoBiometricsSetUpDialog() {
        ViewUtils.makeAlertDialog(
            requireContext(),
            getString(R.string.biometrics_not_recognized),
            getString(R.string.biometrics_not_setup),
            R.string.ok,
            { promptShower, _ -> promptShower.dismiss() },
            0,
            null,
            true
        ).show()
    }

    /**
     * Reads from the private biometric_prefs file under ciphertext_wrapper, the same names
     * encryptAndStoreServerToken writes with; it returns null until credentials have been stored.
     */
    private fun getCiphertextWrapper(): CiphertextWrapper? {
        return cryptographyManager.getCiphertextWrapperFromSharedPrefs(
            RaftrApplication.raftrApplication.applicationContext,
            "biometric_prefs",
            Context.MODE_PRIVATE,
            "ciphertext_wrapper"
        )
    }

    private fun showBiometricPromptForDecryption() {
        getCiphertextWrapper()?.apply {
            // The cipher is set up with the stored initialization vector, which must match the one
            // used at encryption for the ciphertext to decrypt.
            val cipher = cryptographyManager.getInitializedCipherForDecryption(
                getString(R.string.biometric_encryption_key),
                initializationVector
            )
            // Stored in the field so the prompt created here is the one kept by the fragment; a
            // successful authentication passes the unlocked cipher to
            // decryptServerTokenFromStorage.
            biometricPrompt =
                BiometricPromptUtils.createBiometricPrompt(requireActivity() as AppCompatActivity, { decryptServerTokenFromStorage(it) })
            biometricPrompt.authenticate(
                BiometricPromptUtils.createPromptInfo(requireActivity() as AppCompatActivity),
                BiometricPrompt.CryptoObject(cipher)
            )
        }
    }

    /**
     * Works only with the cipher the biometric prompt unlocked; without a stored wrapper or a
     * crypto object it does nothing.
     */
    internal fun decryptServerTokenFromStorage(authResult: BiometricPrompt.AuthenticationResult) {
        getCiphertextWrapper()?.apply {
            authResult.cryptoObject?.cipher?.apply {
                // Stored credentials have the form "<email><><password>"
                val plaintext = cryptographyManager.decryptData(ciphertext, this)
                val credentials = plaintext.split("<>")
                if(credentials.size > 1) {
                    with(credentials) {
                        viewModel.logIn(get(0), get(1))
                    }
                }
            }
        }
    }

    /**
     * Runs only when strong biometrics are still available. A fresh encryption cipher is unlocked
     * by the prompt; success stores the credentials, and the second callback goes straight to the
     * main screen.
     */
    private fun showBiometricPromptForEncryption() = with(BiometricManager.from(requireContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
        if (BiometricManager.BIOMETRIC_SUCCESS == this) {
            val cipher = cryptographyManager.getInitializedCipherForEncryption(
                getString(R.string.biometric_encryption_key)
            )
            val biometricPrompt =
                BiometricPromptUtils.createBiometricPrompt(
                    requireActivity() as AppCompatActivity,
                    { encryptAndStoreServerToken(it) },
                    { launchHomeActivity() }
                )
            biometricPrompt.authenticate(
                BiometricPromptUtils.createPromptInfo(requireActivity() as AppCompatActivity),
                BiometricPrompt.CryptoObject(cipher)
            )
        }
    }

    /**
     * Joins the current login and password inputs with the separator that
     * decryptServerTokenFromStorage splits on, encrypts them with the authenticated cipher and
     * persists the wrapper. The main screen launches whether or not a crypto object was present.
     */
    internal fun encryptAndStoreServerToken(authResult: BiometricPrompt.AuthenticationResult) {
        authResult.cryptoObject?.cipher?.apply {
            with(binding) {
                val auth = loginInput.text.toString() + "<>" + passwordInput.text.toString()
                val encryptedServerTokenWrapper = cryptographyManager.encryptData(auth, this@apply)
                cryptographyManager.persistCiphertextWrapperToSharedPrefs(
                    encryptedServerTokenWrapper,
                    requireContext(),
                    "biometric_prefs",
                    Context.MODE_PRIVATE,
                    "ciphertext_wrapper"
                )
            }
        }
        launchHomeActivity()
    }

    /**
     * Opens the community's SSO redirect in an external viewer using the community pk; nothing
     * happens when no community is known.
     */
    private fun onSSOLoginClicked() {
        community?.apply {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://restapi.app.example/api/community/${pk}/sso_redirect/")))
        }
    }

    /**
     * Sends the number with its leading plus; the result comes back through
     * phoneCodeActivityResult, which finishes the host activity on success.
     */
    private fun onSendMeACodeClicked() {
        val phone = binding.phoneCountryPicker.fullNumberWithPlus
        val intent = Intent(requireContext(), VerifyPhoneActivity::class.java)
        intent.putExtra("phone", phone)
        phoneCodeActivityResult.launch(intent)
    }

    /**
     * Does nothing until login options have been loaded. An existing active account logs in
     * directly. Any other case opens the suspended/deleted screen with the typed credentials, and
     * the mode extra is -1 for deleted, 0 for suspended, or 1 for pending deletion along with the
     * remaining days. The keyboard is hidden in every case.
     */
    private fun onLogInClicked() {
        viewModel.loginOptions?.apply {
            if (exists && accountStatus == ACTIVE) {
                viewModel.logIn(binding.loginInput.text.toString(), binding.passwordInput.text.toString())
            } else {
                val intent = Intent(requireContext(), AccountSuspendedDeletedActivity::class.java)
                intent.putExtra("email", binding.loginInput.text.toString())
                intent.putExtra("password", binding.passwordInput.text.toString())

                when {
                    deleted -> intent.putExtra("suspend_delete_mode", -1)
                    accountStatus == SUSPENDED -> intent.putExtra("suspend_delete_mode", 0)
                    accountStatus == PENDING_DELETION -> {
                        intent.putExtra("suspend_delete_mode", 1)
                        intent.putExtra("REMAINING_DAYS_FOR_DELETION", remainingDaysForDeletion)
                    }
                }
                startActivity(intent)
            }
        }
        onHideKeyboard()
    }

    private fun isValidEmail(email: String): Boolean {
        // Lowercasing with Locale.ROOT keeps the pattern check independent of the device locale's
        // case rules.
        return if (email.isNotEmpty() && DataUtils.EMAIL_PATTERN.matcher(email.lowercase(Locale.ROOT)).matches()) {
            true
        } else {
            false
        }
    }

    private fun validateEmailAndPasswordInput() = with(binding) {
        val email = loginInput.text.toString()
        // The password has to be at least three characters: abc enables the button, ab does not.
        val isPasswordLongerThan2 = passwordInput.text.toString().length > 2

        toggleLogInButton(isValidEmail(email) && isPasswordLongerThan2)
    }

    private fun setNoValidInput() {
        binding.passwordSection.visibility = View.GONE
        hidePasswordSection()
        binding.ssoLoginButton.visibility = View.GONE
    }

    /**
     * Swaps between the masked and plain transformation and the matching eye icon, then flips the
     * flag.
     */
    private fun onTogglePasswordVisibilityClicked() {
        if (isPasswordVisible) {
            binding.passwordInput.transformationMethod = PasswordTransformationMethod()
            binding.togglePasswordButton.setImageResource(R.drawable.ic_visibility_off_solid)
        } else {
            binding.passwordInput.transformationMethod = null
            binding.togglePasswordButton.setImageResource(R.drawable.ic_visibility_on_solid)
        }
        // Moves the cursor back to the end after the transformation change.
        binding.passwordInput.setSelection(binding.passwordInput.text.length)
        isPasswordVisible = !isPasswordVisible
    }

    private fun checkEmail() {
        viewModel.checkEmail(binding.loginInput.text.toString())
    }

    /**
     * Besides enabling or disabling, it recolours the button grey on grey-background when disabled
     * and white on primary when enabled.
     */
    private fun toggleLogInButton(enable: Boolean) {
        with(binding) {
            logInLink.isEnabled = enable

            if (!enable) {
                logInLink.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.background_grey))
                logInLink.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey))
            } else {
                logInLink.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.primary))
                logInLink.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
        }
    }

    /**
     * Each clickable span covers the text just appended, starting at the builder's length minus
     * that string's length. Example: a 30-character builder ending in a 12-character terms string
     * gets a span over 18 to 30.
     */
    private fun setTermsAndPrivacyMessage(): SpannableStringBuilder {
        val stringBuilder = SpannableStringBuilder()
        stringBuilder.append(getString(R.string.terms_message), " ", getString(R.string.terms_of_use))
        stringBuilder.setSpan(
            createClickableSpan { viewModel.onClickTermsOfUse() },
            stringBuilder.length - getString(R.string.terms_of_use).length,
            stringBuilder.length,
            0
        )
        stringBuilder.append(" ", getString(R.string.and), " ", getString(R.string.privacy_policy_title))
        stringBuilder.setSpan(
            createClickableSpan { viewModel.onClickPrivacyPolicy() },
            stringBuilder.length - getString(R.string.privacy_policy_title).length,
            stringBuilder.length,
            0
        )
        return stringBuilder
    }

    private fun createClickableSpan(onClick: () -> Unit): ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            onClick.invoke()
        }
    }

    /**
     * Records the reset action, then opens the reset screen with the typed email prefilled.
     */
    private fun onForgotPasswordClicked() {
        trackPasswordResetAction()
        with(Intent(requireContext(), ForgotPasswordActivity::class.java)) {
            putExtra("email", binding.loginInput.text.toString())
            startActivity(this)
        }
    }

    private fun trackPasswordResetAction() {
        Analytics
            .with(requireContext())
            .track(TrackAccount.onPasswordResetAction(null, "FORGOT", "Get Started"))
    }

    /**
     * Account status values compared against loginOptions.accountStatus in onLogInClicked.
     */
    companion object {
        private const val ACTIVE = "active"
        private const val PENDING_DELETION = "pending_deletion"
        private const val SUSPENDED = "suspended"

        /**
         * Packs the community and email into the arguments that onViewCreated reads back under the
         * same keys.
         */
        @JvmStatic
        fun newInstance(community: Community?, emailSelected: String?) =
            GetStartedFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("community", community)
                    putString("emailSelected", emailSelected)
                }
            }

        @JvmStatic
        fun newInstance() = GetStartedFragment()
    }
}
