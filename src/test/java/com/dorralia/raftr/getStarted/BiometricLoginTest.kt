/*
 * Tests fingerprint login with a Robolectric shadow of the platform BiometricPrompt. Its
 * authenticate stores a touch closure in a shared companion field instead of answering at once,
 * and touchTheSensor waits for that field and runs it to act as a matching finger. The test first
 * logs in by email and password while enrolling, and checks that a ciphertext wrapper was saved in
 * shared preferences. It then clears the stored token and profile and logs in with the fingerprint
 * alone. The AndroidKeyStore provider is registered from a stub only when absent.
 */
package com.dorralia.raftr.getStarted

import android.content.DialogInterface
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.stubs.keystore.AndroidKeyStoreProvider
import com.dorralia.raftr.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.security.Security
import java.util.concurrent.Executor

/**
 * The device's fingerprint prompt: [touch] is a finger that matches, which unlocks the cipher the
 * app handed in (Robolectric's own prompt answers without it).
 */
@Implements(BiometricPrompt::class)
class FingerprintPrompt {
    @Implementation
    protected fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        // Reflection reaches the result's constructor. The result wraps the very CryptoObject the
        // app passed in, and the callback runs on the app's executor, so the app gets back its own
        // cipher as it would after a real scan.
        touch = {
            val result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto), ClassParameter.from(Int::class.javaPrimitiveType, 2))
            executor.execute { callback.onAuthenticationSucceeded(result) }
        }
    }

    companion object {
        /**
         * This field is static, so it is shared across activities and tests. The test clears it
         * before starting and after each touch so that an earlier prompt is never answered.
         */
        var touch: (() -> Unit)? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FingerprintPrompt::class])
class BiometricLoginTest {

    @get:Rule
    val server = TestBackend()

    private fun getStarted(): GetStartedActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return follow(splash, GetStartedActivity::class.java)
    }

    private fun touchTheSensor() {
        waitFor { FingerprintPrompt.touch != null }
        // Clearing it after the touch makes the next touchTheSensor wait for a fresh authenticate
        // call instead of replaying this one.
        FingerprintPrompt.touch!!.invoke().also { FingerprintPrompt.touch = null }
    }

    // Job 4
    @Test
    fun aFingerprintLogsInWithTheCredentialsItEnrolled() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        FingerprintPrompt.touch = null
        val first = getStarted()
        first.findViewById<View>(R.id.biometric_login).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        first.findViewById<EditText>(R.id.login_input).setText("pia@riverside.example")
        waitFor { first.findViewById<View>(R.id.password_section).isShown }
        first.findViewById<EditText>(R.id.password_input).setText("pia-pass-2")
        first.findViewById<View>(R.id.log_in_link).performClick()
        touchTheSensor()
        follow(first, MainActivity::class.java)
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("biometric_prefs", 0).getString("ciphertext_wrapper", null))

        // Later, with no session: the fingerprint alone logs in.
        GlobalContext.get().get<RaftrData>().apply { token = null; removeProfile() }
        val later = getStarted()
        later.findViewById<View>(R.id.biometric_login).performClick()
        touchTheSensor()
        follow(later, MainActivity::class.java)
        assertEquals("pia@riverside.example", GlobalContext.get().get<RaftrData>().ownProfile.email)
    }
}
