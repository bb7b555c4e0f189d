/*
 * A text span whose click starts WebViewActivity with an empty title and a url built from the
 * given base.
 */
package com.dorralia.raftr.main.ui

import android.content.Context
import android.content.Intent
import android.text.style.ClickableSpan
import android.view.View
import com.dorralia.raftr.activities.WebViewActivity

/** The "settings" link of the unsubscribed message: opens the community's web settings. */
class UnsubscribedMessageSpan(private val webClientUrl: String?, private val context: Context) : ClickableSpan() {
    override fun onClick(widget: View) {
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra("title", "")
        // A null base becomes empty, leaving the url as just "/settings/".
        intent.putExtra("url", "${webClientUrl.orEmpty()}/settings/")
        context.startActivity(intent)
    }
}
