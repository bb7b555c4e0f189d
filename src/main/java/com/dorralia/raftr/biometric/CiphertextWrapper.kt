package com.dorralia.raftr.biometric

/** Encrypted bytes with the IV needed to decrypt them. */
data class CiphertextWrapper(val ciphertext: ByteArray, val initializationVector: ByteArray)
