package com.dorralia.raftr.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorralia.raftr.activities.WebViewActivity
import com.dorralia.raftr.api.entities.Shortcut
import java.util.Locale

private val EXTERNAL_SCHEMES = setOf("mailto", "tel", "sms", "geo", "market", "intent")
private val EXTERNAL_HOSTS = listOf(
    "play.google.com", "maps.google.com", "maps.app.goo.gl", "youtube.com", "youtu.be",
    "instagram.com", "twitter.com", "x.com", "tiktok.com", "linkedin.com", "zoom.us", "meet.google.com"
)

private fun String.host(): String = Uri.parse(this).host?.lowercase(Locale.ROOT)?.removePrefix("www.") ?: ""

val String.isFacebookLink: Boolean
    get() = host().let { it == "facebook.com" || it.endsWith(".facebook.com") || it == "fb.me" || it == "fb.com" }

/** Links that open in their own app rather than in the in-app browser. */
fun String.isAllowedExternalLink(): Boolean {
    val scheme = Uri.parse(this).scheme?.lowercase(Locale.ROOT)
    if (scheme != null && scheme in EXTERNAL_SCHEMES) return true
    val host = host()
    return EXTERNAL_HOSTS.any { host == it || host.endsWith(".$it") }
}

/**
 * Opens [link]: in this app when it is one of its own links, in the matching app when it is an
 * external one, otherwise in the in-app browser.
 */
fun Context.parseLink(link: String) {
    val uri = Uri.parse(DataUtils.checkForScheme(link))
    val own = Intent(Intent.ACTION_VIEW, uri).setPackage(packageName)
    val intent = when {
        link.isFacebookLink -> IntentUtils.getFacebookIntent(this, link)
        link.isAllowedExternalLink() -> Intent(Intent.ACTION_VIEW, uri)
        own.resolveActivity(packageManager) != null -> own
        else -> Intent(this, WebViewActivity::class.java).putExtra("title", "").putExtra("url", uri.toString())
    }
    startActivity(intent)
}

/** Opens the link of a shortcut card. */
fun handleShortcutLink(shortcut: Shortcut, context: Context?) {
    val url = shortcut.url
    if (context == null || url.isNullOrBlank()) return
    context.parseLink(url)
}
