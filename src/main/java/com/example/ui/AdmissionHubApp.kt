/*
 * Shows one portal page in a web view and swaps it for an offline screen when connectivity drops
 * or the page reports a load error. Connectivity reaches isOnline through NetworkObserver, once at
 * start and then through a collected flow. Load errors come back through the web view callbacks
 * into hasWebError. The network-recovery effect, the retry button and pull-to-refresh each request
 * a reload by incrementing reloadTrigger. A back press passed up from the web view exits the app
 * only if it follows the previous one within two seconds.
 */
package com.example.ui

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.example.R
import com.example.ui.components.NativeWebView
import com.example.ui.components.NoInternetScreen
import com.example.util.NetworkObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AdmissionHubApp(
    onShowFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    onExitApp: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    // Connectivity state observation
    val networkObserver = remember { NetworkObserver(context) }
    // The value is read synchronously so the first frame picks the right screen before the flow
    // emits anything.
    var isOnline by remember { mutableStateOf(networkObserver.isCurrentlyConnected()) }
    
    // Web view errors & reloads
    var hasWebError by remember { mutableStateOf(false) }
    var isRetrying by remember { mutableStateOf(false) }
    // Only changes to this counter matter here: each increment gives NativeWebView a new value
    // even when its other inputs stay the same.
    var reloadTrigger by remember { mutableIntStateOf(0) }
    
    // Pull-to-refresh local state
    var isRefreshing by remember { mutableStateOf(false) }
    val pullToRefreshState = rememberPullToRefreshState()

    val portalUrl = "https://admission.example"
    
    // Starting at zero means the first back press always takes the toast branch, because the
    // current time minus zero is far above 2000 ms.
    val lastBackPressTime = remember { mutableLongStateOf(0L) }
    
    // Watch for network recovery to automatically reload
    LaunchedEffect(Unit) {
        // Keyed on Unit, so a single collector runs for as long as this composable stays in
        // composition. It reloads only when an error was showing, so a reconnect while the page is
        // fine triggers no reload.
        networkObserver.isOnline().collect { online ->
            isOnline = online
            if (online && hasWebError) {
                hasWebError = false
                reloadTrigger++
            }
        }
    }

    // Re-checks connectivity, reloads when online and stops the refresh indicator after 800ms.
    fun triggerRefresh() {
        if (!isOnline) {
            isOnline = networkObserver.isCurrentlyConnected()
        }
        if (isOnline) {
            hasWebError = false
            reloadTrigger++
        }
        // The indicator is cleared after 800 ms even when offline. onPageStarted or onPageError
        // can clear it sooner.
        scope.launch {
            delay(800)
            isRefreshing = false
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .testTag("admission_hub_root")
    ) {
        // Either condition alone hides the web view, so a load error shows the offline screen even
        // while a connection exists.
        val showOfflineScreen = !isOnline || hasWebError
        
        if (showOfflineScreen) {
            NoInternetScreen(
                isRetrying = isRetrying,
                onRetry = {
                    isRetrying = true
                    scope.launch {
                        // Short delay before re-checking connectivity
                        delay(400)
                        // Example: the retry button is pressed and the check after 400 ms returns
                        // true. isOnline becomes true, reloadTrigger goes from 3 to 4, and the web
                        // view returns.
                        val reConnected = networkObserver.isCurrentlyConnected()
                        isOnline = reConnected
                        if (reConnected) {
                            hasWebError = false
                            reloadTrigger++
                        } else {
                            Toast.makeText(context, "এখনও ইন্টারনেট সংযোগ পাওয়া যায়নি", Toast.LENGTH_SHORT).show()
                        }
                        // This is cleared after both outcomes, so the retry control never stays
                        // stuck in its busy state.
                        isRetrying = false
                    }
                }
            )
        } else {
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = {
                    isRefreshing = true
                    triggerRefresh()
                },
                state = pullToRefreshState,
                modifier = Modifier.fillMaxSize()
            ) {
                NativeWebView(
                    url = portalUrl,
                    reloadTrigger = reloadTrigger,
                    isOnline = isOnline,
                    onPageStarted = {
                        hasWebError = false
                        isRefreshing = false
                    },
                    onPageError = {
                        hasWebError = true
                        isRefreshing = false
                    },
                    onShowFileChooser = onShowFileChooser,
                    onBackNavigationRequested = {
                        val currentTime = System.currentTimeMillis()
                        if (currentTime - lastBackPressTime.longValue < 2000L) {
                            // This branch runs when the press comes less than 2000 ms after the
                            // recorded one. For example, presses at 10000 and 11500 differ by
                            // 1500, so the app exits.
                            onExitApp()
                        } else {
                            // Otherwise this press becomes the new reference. For example, 10000
                            // then 12500 differ by 2500, so 12500 is stored and the toast shows
                            // again.
                            lastBackPressTime.longValue = currentTime
                            Toast.makeText(
                                context,
                                context.getString(R.string.exit_confirm),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                )
            }
        }
    }
}
