/*
 * Searches GIFs in two dialogs. start hands the listener and API key to a search dialog. Its
 * search button builds a request URL and fetches results on a background thread. It then posts
 * back to the main thread to show the titles in a second dialog, built on the activity, where
 * picking a row passes that GIF's original URL to the listener.
 */
package com.dorralia.raftr.giphy

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dorralia.raftr.R
import com.dorralia.raftr.api.Services
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber
import kotlin.concurrent.thread

/**
 * Stand-in for the GIF picker SDK, which is not part of this build: asks for a search term, looks
 * it up with the GIF search REST API (v1/gifs/search) and offers the results by title; the
 * picked GIF's original URL goes to [Listener.onGiphySelected].
 */
class GiphyLibrary {

    interface Listener {
        fun onGiphySelected(url: String)
    }

    /**
     * The listener and key are set as plain fields before show, and search reads both when the
     * button is pressed.
     */
    fun start(listener: Listener, apiKey: String, fragmentManager: FragmentManager) {
        val dialog = GiphySearchDialog()
        dialog.listener = listener
        dialog.apiKey = apiKey
        dialog.show(fragmentManager, GiphySearchDialog::class.java.simpleName)
    }

    class GiphySearchDialog : DialogFragment() {
        var listener: Listener? = null
        var apiKey: String = ""

        /**
         * A bare EditText is the whole view; Cancel simply closes the dialog.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
            val input = EditText(requireContext())
            return AlertDialog.Builder(requireContext())
                .setView(input)
                .setPositiveButton(R.string.search) { _, _ -> search(input.text.toString()) }
                .setNegativeButton(R.string.cancel, null)
                .create()
        }

        private fun search(query: String) {
            // The activity is captured before the thread starts, because pressing the button
            // closes this dialog and the results dialog is built on the activity instead.
            val context = activity ?: return
            val listener = listener ?: return
            // HttpUrl's builder encodes the query, so spaces and symbols in the search term are
            // sent safely.
            val url = "https://api.giphy.com/v1/gifs/search".toHttpUrl().newBuilder()
                .addQueryParameter("api_key", apiKey)
                .addQueryParameter("q", query)
                .addQueryParameter("limit", "20")
                .build()
            // The blocking execute call must stay off the main thread, so it runs on a new plain
            // thread.
            thread {
                val gifs = try {
                    // use closes the response once the body has been read.
                    Services.httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        val data = JSONObject(response.body?.string() ?: "{}").optJSONArray("data")
                        (0 until (data?.length() ?: 0)).map { i ->
                            val gif = data!!.getJSONObject(i)
                            // A missing title becomes an empty string, but a missing images,
                            // original or url key throws, and the catch then replaces the whole
                            // list with an empty one.
                            gif.optString("title") to gif.getJSONObject("images").getJSONObject("original").getString("url")
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                    // Any network or parse failure is logged and produces an empty list, so the
                    // user still gets a results dialog.
                    emptyList()
                }
                // Dialogs must be built on the main thread, so the result is posted to the main
                // looper.
                Handler(Looper.getMainLooper()).post {
                    // If the activity finished during the request, no dialog is shown and the
                    // result is dropped.
                    if (context.isFinishing || context.isDestroyed) return@post
                    // Row index `which` maps straight to gifs[which]. With an empty list, only the
                    // Cancel button appears.
                    AlertDialog.Builder(context)
                        .setItems(gifs.map { it.first }.toTypedArray()) { _, which -> listener.onGiphySelected(gifs[which].second) }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            }
        }
    }
}
