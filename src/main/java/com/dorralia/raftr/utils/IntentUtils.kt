/*
 * Builds intents for links, dialers, mail, social profiles and image sharing; only shareBitmap
 * starts its own. Social handles go through profileUrl, which turns a name into a link under a
 * fixed base and leaves a full http(s) link as it is. Facebook and Twitter use their apps' own
 * schemes when the app is installed.
 */
package com.dorralia.raftr.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Intents that open links, apps and dialers. Social handles may be given as a name or as a full
 * link.
 */
object IntentUtils {

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    private fun profileUrl(base: String, handle: String?): String {
        val value = handle?.trim()?.removePrefix("@") ?: ""
        return if (value.startsWith("http://") || value.startsWith("https://")) value else base + value
    }

    private fun isInstalled(context: Context?, pkg: String): Boolean = try {
        // getPackageInfo throws when the package is absent, which the catch turns into false; a
        // null context also gives false.
        context?.packageManager?.getPackageInfo(pkg, 0) != null
    } catch (e: Exception) {
        false
    }

    @JvmStatic
    fun getUrlIntent(url: String?): Intent = view(DataUtils.checkForScheme(url))

    /** Opens [url] in a web browser, never in an app that claims the link. */
    @JvmStatic
    fun getForcedBrowserIntent(url: String?): Intent =
        view(DataUtils.checkForScheme(url)).apply {
            // The selector limits the choice of handler to browser apps while the link stays the
            // data. NEW_TASK lets a context that is not an activity start the intent.
            selector = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    @JvmStatic
    fun getPhoneIntent(phone: String?): Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (phone ?: "")))

    @JvmStatic
    fun getEmailIntent(email: String?): Intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (email ?: "")))

    /** The Facebook app when installed, else the web page. */
    @JvmStatic
    fun getFacebookIntent(context: Context?, handle: String?): Intent {
        val url = profileUrl("https://www.facebook.com/", handle)
        // The app's scheme wraps the web link, so the installed app opens that same page.
        return if (isInstalled(context, "com.facebook.katana")) view("fb://facewebmodal/f?href=$url") else view(url)
    }

    @JvmStatic
    fun getFacebookWebIntent(handle: String?): Intent = view(profileUrl("https://www.facebook.com/", handle))

    @JvmStatic
    fun getTwitterIntent(context: Context?, handle: String?): Intent {
        val name = handle?.trim()?.removePrefix("@") ?: ""
        // A handle containing "/" cannot be a screen name, so full links take the web path
        // instead.
        return if (isInstalled(context, "com.twitter.android") && !name.contains("/")) {
            view("twitter://user?screen_name=$name")
        } else view(profileUrl("https://twitter.com/", handle))
    }

    @JvmStatic
    fun getYoutubeIntent(context: Context?, channel: String?): Intent = view(profileUrl("https://www.youtube.com/", channel))

    @JvmStatic
    fun getInstagramIntent(handle: String?): Intent = view(profileUrl("https://www.instagram.com/", handle))

    @JvmStatic
    fun getLinkedInIntent(handle: String?): Intent = view(profileUrl("https://www.linkedin.com/in/", handle))

    @JvmStatic
    fun getTikTokIntent(handle: String?): Intent = view(profileUrl("https://www.tiktok.com/@", handle))

    @JvmStatic
    fun getSnapchatIntent(handle: String?): Intent = view(profileUrl("https://www.snapchat.com/add/", handle))

    @JvmStatic
    fun getDiscordIntent(handle: String?): Intent = view(profileUrl("https://discord.com/users/", handle))

    /** Shares [bitmap] as a PNG through the system share sheet. */
    @JvmStatic
    fun shareBitmap(context: Context, bitmap: Bitmap?) {
        if (bitmap == null) return
        val file = File(context.cacheDir, "shared_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Needs a FileProvider with this authority that covers cacheDir. The read grant lets the
        // receiving app open the file.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, null))
    }
}
