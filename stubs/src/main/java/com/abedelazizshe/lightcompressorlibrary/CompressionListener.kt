// Stand-in for LightCompressor (com.abedelazizshe.lightcompressorlibrary), which the registry
// doesn't serve. Only the listener is here: the app's FileUtils.performVideoCompression does the
// work and reports through it.
package com.abedelazizshe.lightcompressorlibrary

/** Progress of one video's compression; [index] tells which of the videos it is about. */
interface CompressionListener {
    fun onStart(index: Int)

    fun onSuccess(index: Int, size: Long, path: String?)

    fun onFailure(index: Int, failureMessage: String)

    fun onProgress(index: Int, percent: Float)

    fun onCancelled(index: Int)
}
