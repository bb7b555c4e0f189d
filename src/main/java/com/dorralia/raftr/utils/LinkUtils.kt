package com.dorralia.raftr.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorralia.raftr.activities.WebViewActivity
import com.dorralia.raftr.api.entities.Shortcut
import com.dorralia.raftr.events.FetchLinksRaftEvent
import com.dorralia.raftr.events.FetchLinksRoomEvent
import com.dorralia.raftr.events.HelperStartPost
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.storage.RaftrData
import org.koin.core.context.GlobalContext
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
 * Opens [link]: a link of the active community's web client into the post, raft, room or
 * profile it names (through the events the main screen handles, with its "invited_by"), in the
 * matching app when it is an external one, otherwise in the in-app browser.
 */
fun Context.parseLink(link: String) {
    val uri = Uri.parse(DataUtils.checkForScheme(link))
    val webClient = GlobalContext.get().get<RaftrData>().ownProfile?.activeCommunity?.webClientUrl?.let { Uri.parse(it).host }
    val path = uri.pathSegments
    if (webClient != null && uri.host == webClient && path.size >= 2) {
        val bus = BusProvider.getInstance()
        val invitedBy = uri.getQueryParameter("invited_by")
        val pk = path.last()
        when (path[path.size - 2]) {
            "post" -> return bus.post(HelperStartPost(pk, uri.getQueryParameter("task_id") ?: "", uri.getQueryParameter("item_id") ?: ""))
            "raft" -> pk.toIntOrNull()?.let { return bus.post(FetchLinksRaftEvent(it, invitedBy)) }
            "room" -> pk.toLongOrNull()?.let { return bus.post(FetchLinksRoomEvent(it, invitedBy)) }
            "profile" -> return bus.post(ProfileClicked(pk, "", ""))
        }
    }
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
