/*
 * Decides for each navigation whether the WebView loads it. The site's own https host and its
 * subdomains stay inside, other https links go to an external app, and anything else is dropped.
 */
package net.calretec.android

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient يبقي روابط الموقع داخل العرض ويفتح روابط https الأخرى خارجيًا.
 */
internal class InAppTranslationWebViewClient(
    private val context: Context,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // Lowercasing makes the host match case-insensitive, and a missing host becomes empty,
        // which never matches the site.
        val host = uri.host?.lowercase() ?: ""
        val isSiteHost = uri.scheme == "https" && (host == "appsite.example" || host.endsWith(".appsite.example"))
        if (isSiteHost) return false
        if (uri.scheme == "https") {
            try {
                // If no app can open the link, the exception is swallowed and the navigation stays
                // cancelled.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: Exception) {}
        }
        return true
    }
}
