/*
 * Builds the two pieces of a biometric check. The first is a prompt whose callback runs on the
 * activity's main thread and passes a success or an error to the caller's lambdas. The second is
 * the prompt text, with a cancel button and no extra confirmation step. The PromptInfo is passed
 * to that prompt's authenticate call.
 */
package com.dorralia.raftr.biometric

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.dorralia.raftr.R

object BiometricPromptUtils {

    /** [onCancel] runs when the user backs out or the check errors. */
    fun createBiometricPrompt(
        activity: AppCompatActivity,
        processSuccess: (BiometricPrompt.AuthenticationResult) -> Unit,
        onCancel: () -> Unit = {}
    ): BiometricPrompt {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            // Every error, including the user cancelling or a lockout, goes to onCancel. A single
            // rejected attempt is not handled here, so the prompt stays open for another try.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onCancel()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                processSuccess(result)
            }
        }
        return BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
    }

    /**
     * Turning confirmation off lets a passive check such as face recognition finish without an
     * extra tap.
     */
    fun createPromptInfo(activity: AppCompatActivity): BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.enable_biometric_login))
            .setSubtitle(activity.getString(R.string.enable_biometric_login_message))
            .setNegativeButtonText(activity.getString(R.string.cancel))
            .setConfirmationRequired(false)
            .build()
}
