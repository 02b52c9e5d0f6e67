/*
 * Runs MainActivity under Robolectric and checks its behaviour through shadows. Connectivity is
 * faked with the shadow ConnectivityManager, the WebView is found by walking the view tree, and
 * Compose state is read from the semantics of the ViewRootForTest root. Because activity is lazy,
 * whatever goOnline sets before the first view lookup decides whether the app starts online or
 * offline.
 */
package com.example

import android.content.Intent
import android.net.*
import android.view.*
import android.webkit.*
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.core.view.children
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    // Gives the active network internet capability, which is what isCurrentlyConnected checks;
    // this fires no network callbacks, which is what report is for.
    private fun goOnline() = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })

    // Advances the paused main looper by millis, running delayed coroutines such as the 400 ms
    // retry wait.
    private fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, MILLISECONDS)

    // Invokes every registered callback as the system would, then idles so the collected state
    // recomposes.
    private fun report(online: Boolean) = shadowOf(cm).networkCallbacks.forEach {
        if (online) it.onAvailable(cm.activeNetwork!!) else it.onLost(cm.activeNetwork!!)
    }.also { idle() }

    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + (view as? ViewGroup)?.children.orEmpty().flatMap { views(it) }

    // Null while the offline or error screen has removed the WebView from composition.
    private fun page() = views().filterIsInstance<WebView>().singleOrNull()

    private fun nodes() = views().filterIsInstance<ViewRootForTest>().single().semanticsOwner.getAllSemanticsNodes(true).map { it.config }

    private fun assertPortalShown() = assertEquals("https://admission.example", shadowOf(page()).lastLoadedUrl)

    // The retry button is the only clickable node, so single fails unless the offline screen is
    // shown.
    private fun clickRetry() = nodes().single { SemanticsActions.OnClick in it }[SemanticsActions.OnClick].action!!()

    @Test
    fun launchLoadsPortal() {
        goOnline()
        assertPortalShown()
    }

    @Test
    fun offlineScreenAtLaunchAndOnDrop() {
        val texts = listOf(R.string.no_internet_title, R.string.no_internet_desc, R.string.btn_retry)
        // No capabilities are set yet, so the app launches offline.
        assertTrue(page() == null && texts.all { activity.getString(it) in "${nodes()}" })
        goOnline()
        report(online = true)
        report(online = false)
        assertNull(page())
    }

    @Test
    fun retryDisabledWhileCheckingThenLoadsPortal() {
        clickRetry()
        idle()
        // After one idle, the retry coroutine is suspended in its 400 ms delay, so the button is
        // still disabled.
        assertTrue("Disabled" in "${nodes()}")
        idle(400)
        assertEquals("এখনও ইন্টারনেট সংযোগ পাওয়া যায়নি", ShadowToast.getTextOfLatestToast())
        assertFalse("Disabled" in "${nodes()}")
        goOnline()
        clickRetry()
        idle(400)
        assertPortalShown()
    }

    @Test
    fun mainFrameErrorShowsErrorScreenUntilOnline() {
        goOnline()
        // The proxy answers true for every method, so isForMainFrame is true.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> true }
        shadowOf(page()).webViewClient.onReceivedError(page(), request as WebResourceRequest, null)
        idle()
        assertNull(page())
        report(online = true)
        // Returning online recreates the WebView, so lastLoadedUrl checks the new instance.
        assertPortalShown()
    }

    @Test
    fun pullDownReloads() {
        goOnline()
        // Codes 0, 2 and 1 are DOWN, MOVE and UP. Each step is 20 ms later and 60 px lower,
        // dragging from y 100 to 340.
        for ((step, action) in listOf(0, 2, 2, 2, 1).withIndex()) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, step * 20L, action, 100f, 100f + step * 60, 0))
            idle()
        }
        // Exactly one reload, since the initial trigger value was skipped.
        assertEquals(1, shadowOf(page()).reloadInvocations)
    }

    @Test
    fun backGoesBackThenAsksBeforeExiting() {
        goOnline()
        // The first press goes back in history; the next two have none, so the first of those
        // shows the toast and the second, within 2000 ms, exits.
        for (canGoBack in listOf(true, false, false)) {
            shadowOf(page()).setCanGoBack(canGoBack)
            activity.onBackPressedDispatcher.onBackPressed()
        }
        assertEquals(1, shadowOf(page()).goBackInvocations)
        assertEquals(activity.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserAnswersPickedAndCancelled() {
        goOnline()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = null
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        for (answer in listOf(arrayOf(Uri.parse("content://media/1")), null)) {
            // Starts as an empty array, not null, so the cancel round proves that null was
            // delivered.
            var received: Array<Uri>? = emptyArray()
            assertTrue(shadowOf(page()).webChromeClient.onShowFileChooser(page(), { received = it }, params))
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            // Result codes -1 and 0 are RESULT_OK and RESULT_CANCELED.
            shadowOf(activity).receiveResult(picker, if (answer == null) 0 else -1, answer?.let { Intent().setData(it[0]) })
            assertArrayEquals(answer, received)
        }
    }
}
