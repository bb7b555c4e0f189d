package com.dorralia.raftr.mvp.view

import android.app.Activity
import android.content.Intent
import android.text.style.ClickableSpan
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.WebViewActivity

/** A link that opens the terms of use in the app's web view. */
fun termsOfUseSpan(activity: Activity): ClickableSpan = object : ClickableSpan() {
    override fun onClick(widget: View) {
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra("title", activity.getString(R.string.terms_of_use))
        intent.putExtra("terms", true)
        activity.startActivity(intent)
    }
}

/** A link that opens the privacy policy in the app's web view. */
fun privacyPolicySpan(activity: Activity): ClickableSpan = object : ClickableSpan() {
    override fun onClick(widget: View) {
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra("title", activity.getString(R.string.privacy_policy_title))
        activity.startActivity(intent)
    }
}
