/*
 * Runs an in-app browser. If the intent carries a non-empty "url" extra, it turns on JavaScript
 * and DOM storage, installs a WebViewClient and loads the address after rewriting it to https. The
 * client sends tel: and mailto: links to other apps, opens PDFs through an embedded viewer, and
 * asks the user about certificate errors and HTTP sign-in. Without the extra it loads the terms
 * page when a "terms" extra exists, and the privacy page otherwise. The chosen address stays in
 * url so the options menu can reopen it in an external browser.
 */
package com.dorralia.raftr.activities

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.PopupMenu

import androidx.appcompat.app.AlertDialog

import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Screen
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.ActivityWebViewBinding
import com.dorralia.raftr.utils.IntentUtils

import java.util.Locale

@SuppressLint("SetJavaScriptEnabled")
class WebViewActivity : BaseActivityKt(), PopupMenu.OnMenuItemClickListener {

    /**
     * Assigned at the start of setupUi, before any listener or menu can read it.
     */
    private lateinit var binding: ActivityWebViewBinding

    /**
     * Holds only the address chosen in setupUi; links followed inside the page never update it, so
     * "open external" reopens that starting address.
     */
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUi()
        trackPageViewed()
    }

    /**
     * No presenter or view model, so the base class receives null for both.
     */
    override fun getPageName() = "In-app Web Browser"
    override fun getBasePresenter(): BasePresenter? = null
    override val viewModel: BaseViewModel? = null

    private fun setupUi() {
        binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.close.setOnClickListener {
            finish()
        }

        with(binding) {
            options.setOnClickListener {
                showOptions()
            }

            back.setOnClickListener {
                webview.goBack()
            }
            forward.setOnClickListener {
                webview.goForward()
            }
            refresh.setOnClickListener {
                webview.reload()
            }
        }

        // TextUtils.isEmpty treats a missing extra and an empty string alike, and both lead to the
        // policy branch.
        url = intent.getStringExtra("url")

        if (!TextUtils.isEmpty(url)) {
            binding.webview.settings.javaScriptEnabled = true
            binding.webview.settings.domStorageEnabled = true

            // Snapshot taken before the https rewrite, so the sign-in dialog shows the address
            // exactly as it came in the intent.
            val finalUrl = url

            binding.webview.webChromeClient = WebChromeClient()
            binding.webview.webViewClient = object : WebViewClient() {
                // Every branch returns true, so the WebView never follows a link itself: web links
                // are reloaded by hand with loadUrl, which lets the PDF branch swap in the viewer
                // address.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    when {
                        // ACTION_DIAL only opens the dialer with the number filled in; it does not
                        // place the call.
                        url.startsWith("tel:") -> {
                            val intent = Intent(Intent.ACTION_DIAL)
                            intent.data = Uri.parse(url)
                            startActivity(intent)
                            return true
                        }
                        url.startsWith("mailto:") -> {
                            val selectorIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                            startActivity(selectorIntent)
                            return true
                        }
                        else -> {
                            // PDFs are shown through an embedded online viewer
                            if (url.lowercase(Locale.ROOT).endsWith(".pdf")) {
                                // Lowercasing is used only for the check: "a.org/Doc.PDF" matches,
                                // and the original-case address is appended to the viewer query.
                                view.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=$url")
                            } else view.loadUrl(url)
                        }
                    }
                    return true
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler,
                    error: SslError?,
                ) {
                    // The load stays on hold until the user picks a button; proceed goes on with
                    // the page and cancel stops it.
                    val builder = AlertDialog.Builder(this@WebViewActivity)
                    var message = getString(R.string.ssl_certificate_error)
                    // Primary errors not listed here keep the generic certificate-error text, and
                    // the continue-anyway sentence is appended in every case.
                    when (error!!.primaryError) {
                        SslError.SSL_NOTYETVALID -> message = getString(R.string.ssl_notyetvalid)
                        SslError.SSL_EXPIRED -> message = getString(R.string.ssl_expired)
                        SslError.SSL_IDMISMATCH -> message = getString(R.string.ssl_idmismatch)
                        SslError.SSL_UNTRUSTED -> message = getString(R.string.ssl_untrusted)
                    }
                    message += getString(R.string.ssl_continue_anyway)
                    builder.setTitle(R.string.ssl_certificate_error)
                    builder.setMessage(message)
                    builder.setPositiveButton(R.string.continue_label) { _: DialogInterface?, _: Int ->
                        handler.proceed()
                    }
                    builder.setNegativeButton(R.string.cancel) { _: DialogInterface?, _: Int ->
                        handler.cancel()
                    }
                    val dialog = builder.create()
                    dialog.show()
                }

                override fun onReceivedHttpAuthRequest(
                    view: WebView,
                    handler: HttpAuthHandler,
                    host: String,
                    realm: String,
                ) {
                    // The login form is inflated without a parent and attached through setView
                    // after create() but before show().
                    val inflater = LayoutInflater.from(this@WebViewActivity)
                    val loginDialog: View = inflater.inflate(R.layout.dialog_login, null)
                    val username = loginDialog.findViewById<EditText>(R.id.login_username)
                    val password = loginDialog.findViewById<EditText>(R.id.login_password)
                    val alertDialog = AlertDialog
                        .Builder(this@WebViewActivity)
                        .setTitle(R.string.sign_in)
                        .setMessage(getString(R.string.requires_login, finalUrl))
                        .setPositiveButton(R.string.ok) { dialog, whichButton ->
                            handler.proceed(username.text.toString(), password.text.toString())
                        }
                        .setNegativeButton(R.string.cancel) { dialog, whichButton ->
                            handler.cancel()
                            // Cancelling sign-in also closes the whole browser screen, not just
                            // the dialog.
                            dialog.dismiss()
                            finish()
                        }
                        .create()
                    alertDialog.setView(loginDialog)
                    alertDialog.show()
                }
            }

            url = url?.replace("http://", "https://")
            if (!url!!.startsWith("http") && !url!!.startsWith("https")) url = "https://$url"
            binding.webview.loadUrl(url!!)
        } else {
            // Policy fallback: url is also set here so the external-browser option has a target.
            binding.webview.loadUrl(when {
                intent.hasExtra("terms") -> {
                    url = "https://www.company.example/policies/terms-of-use/"
                    url!!
                }
                else -> {
                    // Only the privacy-policy branch logs its own analytics screen.
                    Analytics.with(this).screen(Screen("Privacy Policy"))
                    url = "https://www.company.example/policies/privacy-policy/"
                    url!!
                }
            })
        }
    }

    /**
     * The activity itself handles item clicks, and icons are forced to show in the popup.
     */
    private fun showOptions() {
        val popUpMenu = PopupMenu(this, binding.options)
        popUpMenu.setOnMenuItemClickListener(this)
        popUpMenu.inflate(R.menu.web_view_menu)
        popUpMenu.setForceShowIcon(true)
        popUpMenu.show()
    }

    /**
     * Handles only open_external; returning false for any other item leaves it to the default menu
     * handling.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.open_external) {
            startActivity(IntentUtils.getForcedBrowserIntent(url))
        } else return false
        return true
    }
}
