/*
 * Wraps a single WebView that is created once per composition, loads url, reports main-frame load
 * starts and errors upward, and forwards file-chooser requests. Because the view is built inside
 * remember, url is read only at creation; later loads come from changes to reloadTrigger. The back
 * key walks web history first and only then defers to the caller. On each update, cacheMode
 * follows isOnline, so offline loads fall back to cached content.
 */
package com.example.ui.components

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.widget.NestedScrollView

@Composable
fun NativeWebView(
    url: String,
    reloadTrigger: Int,
    isOnline: Boolean,
    onPageStarted: () -> Unit,
    onPageError: () -> Unit,
    onShowFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    onBackNavigationRequested: () -> Unit
) {
    val context = LocalContext.current
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // Fires for every navigation, reloads included, which lets the caller clear its
                // error and refresh state.
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = onPageStarted()

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
                    // Only main-frame failures count, so a failed image or script does not replace
                    // the page with the error screen.
                    if (request.isForMainFrame) onPageError()
                }
            }
            webChromeClient = object : WebChromeClient() {
                // Passes the caller's Boolean straight back to WebView.
                override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams) =
                    onShowFileChooser(callback, params)
            }
            loadUrl(url)
        }
    }
    // LaunchedEffect also runs on first composition, and this captured value stops that run from
    // reloading the page loadUrl just started. Example: the trigger is 3 at creation, so the first
    // run sees 3 and skips; the caller bumps it to 4, the effect restarts and reloads.
    val initialTrigger = remember { reloadTrigger }
    LaunchedEffect(reloadTrigger) {
        if (reloadTrigger != initialTrigger) webView.reload()
    }
    // Active only while this composable is in composition.
    BackHandler {
        if (webView.canGoBack()) webView.goBack() else onBackNavigationRequested()
    }
    // NestedScrollView hands a pull at the top of the page on to PullToRefreshBox.
    AndroidView(
        factory = { NestedScrollView(it).apply { isFillViewport = true; addView(webView) } },
        modifier = Modifier.fillMaxSize(),
        update = { webView.settings.cacheMode = if (isOnline) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK }
    )
}
