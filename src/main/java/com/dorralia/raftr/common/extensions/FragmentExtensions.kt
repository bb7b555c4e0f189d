package com.dorralia.raftr.common.extensions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.dorralia.raftr.activities.WebViewActivity

/**
 * Opens [url] (a store link) in the Play Store app; without it, [originalUrl] is shown in the
 * in-app browser under [title].
 */
fun Fragment.openGooglePlayApp(url: String, originalUrl: String, title: String?) {
    val store = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.android.vending")
    try {
        startActivity(store)
    } catch (e: ActivityNotFoundException) {
        startActivity(
            Intent(requireContext(), WebViewActivity::class.java)
                .putExtra("title", title)
                .putExtra("url", originalUrl)
        )
    }
}
