/*
 * Encrypts and decrypts strings with AES-256 in GCM mode, using a key stored in the Android key
 * store under a name chosen by the caller. The key is created on first use and requires user
 * authentication, so a cipher from either init method must be unlocked, for example by a biometric
 * prompt, before encryptData or decryptData runs. Encrypting yields ciphertext plus the IV the
 * cipher picked. The pair is stored in shared preferences as Gson JSON, and decryption needs that
 * same IV back.
 */
package com.dorralia.raftr.biometric

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.google.gson.Gson
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts with an AES/GCM key kept in the Android key store that only a biometric check unlocks,
 * and keeps the result in shared preferences.
 */
class CryptographyManager {

    /**
     * load(null) just opens the Android key store, and lazy delays this until the first key
     * lookup.
     */
    private val keyStore: KeyStore by lazy { KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) } }

    fun getInitializedCipherForEncryption(keyName: String): Cipher =
        getCipher().apply { init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey(keyName)) }

    fun getInitializedCipherForDecryption(keyName: String, initializationVector: ByteArray): Cipher =
        getCipher().apply {
            // The 128 is the GCM tag length in bits. The IV must be the one saved with the
            // ciphertext, or doFinal fails the tag check.
            init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(keyName), GCMParameterSpec(128, initializationVector))
        }

    /**
     * The IV comes from the cipher itself, generated when it was initialised for encryption, so
     * the caller never supplies one.
     */
    fun encryptData(plaintext: String, cipher: Cipher): CiphertextWrapper =
        CiphertextWrapper(cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8)), cipher.iv)

    fun decryptData(ciphertext: ByteArray, cipher: Cipher): String =
        String(cipher.doFinal(ciphertext), Charsets.UTF_8)

    fun persistCiphertextWrapperToSharedPrefs(
        ciphertextWrapper: CiphertextWrapper, context: Context, filename: String, mode: Int, prefKey: String
    ) {
        context.getSharedPreferences(filename, mode).edit()
            .putString(prefKey, Gson().toJson(ciphertextWrapper)).apply()
    }

    fun getCiphertextWrapperFromSharedPrefs(
        context: Context, filename: String, mode: Int, prefKey: String
    ): CiphertextWrapper? =
        context.getSharedPreferences(filename, mode).getString(prefKey, null)
            ?.let { Gson().fromJson(it, CiphertextWrapper::class.java) }

    private fun getCipher(): Cipher =
        Cipher.getInstance("${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_GCM}/${KeyProperties.ENCRYPTION_PADDING_NONE}")

    private fun getOrCreateSecretKey(keyName: String): SecretKey {
        (keyStore.getKey(keyName, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply { init(spec) }.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }
}
