/*
 * Tests, under Robolectric, how the loaded loader handles web view messages sent to the
 * "jar_loader" tag: opening and closing WebViewActivity, passing data to the page's script, and
 * registering or removing bridge handlers the page can call. RecordingWebView keeps each script
 * instead of running it, so the tests compare script strings and can answer a script's callback
 * themselves. setUp clears the machine and loads the core on a single-thread pool. send then waits
 * for that pool and the main looper, so each message's effects can be checked as soon as it
 * returns.
 */
package tech.dorronix.beep_loader

import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import tech.dorronix.beep_commons.js.BridgeCallback
import tech.dorronix.beep_commons.js.BridgeHandler
import tech.dorronix.beep_commons.util.Constants
import tech.dorronix.beep_commons.util.Constants.WebView.CLOSE_WEBVIEW_ACTIVITY
import tech.dorronix.beep_commons.util.Constants.WebView.OPEN_WEBVIEW_ACTIVITY
import tech.dorronix.beep_commons.util.Constants.WebView.REMOVE_REGISTER_BRIDGE_HANDLER
import tech.dorronix.beep_commons.util.Constants.WebView.REQUEST_REGISTER_BRIDGE_HANDLER
import tech.dorronix.beep_commons.util.Constants.WebView.SEND_DATA_TO_JS
import tech.dorronix.beep_commons.util.MessageBody
import tech.dorronix.beep_loader.ui.WebViewActivity

/** Keeps every script a WebView is asked to evaluate, with its callback. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Kept in call order; each callback is kept so that a test can answer the script as a page
     * would.
     */
    val scripts = ArrayList<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Nothing is evaluated, so a callback only runs when a test calls it.
        scripts.add(script to callback)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebViewTest {
    /**
     * Single thread, so an empty task submitted after the loader's work only finishes once the
     * earlier tasks have finished.
     */
    private val pool = Executors.newSingleThreadExecutor()
    private val manager = BeepLoaderManager.getInstance()
    private val app = RuntimeEnvironment.getApplication()
    private val answers = ArrayList<String>()
    /**
     * Sent as obj3 of every message; collects what the page answers through it.
     */
    private val callback = BridgeCallback { answers.add(it) }

    @Before
    fun setUp() {
        // The order matters: BEEP_PATH must be emptied before loadedManager stores and loads the
        // core there.
        newMachine()
        loadedManager(AppConnector(), AppClient(), manager, pool)
    }

    /** Sends a message to "jar_loader" as the web view service does, and waits until the loader has handled it. */
    private fun send(what: Constants.WebView, obj1: Any?, obj2: Any? = null) {
        manager.sendMessage("jar_loader", MessageBody(what.value, obj1, obj2, callback))
        // Waits for the tasks submitted to the pool before this one, which the loader was given as
        // its thread pool.
        pool.submit {}.get()
        // Runs the work posted to the main thread, such as starting or finishing the activity,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun open(url: String): ActivityController<WebViewActivity> {
        send(OPEN_WEBVIEW_ACTIVITY, url)
        // Takes the intent the loader started; the activity is only created once the caller calls
        // setup().
        return Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity)
    }

    /**
     * Expects the WebView to be the first child of the content view; anything else throws here.
     */
    private val ActivityController<WebViewActivity>.webView
        get() = get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private val ActivityController<WebViewActivity>.scripts
        get() = Shadow.extract<RecordingWebView>(webView).scripts.map { it.first }

    /**
     * The script that SEND_DATA_TO_JS with name "show" is expected to give; for "a" it is
     * beepBridgeHandle("show", "a").
     */
    private fun handle(data: String) = "beepBridgeHandle(\"show\", \"$data\")"

    @Test
    fun openShowsTheDeclaredActivityOnTheUrlAndCloseFinishesIt() {
        // A close with no activity open must not throw.
        send(CLOSE_WEBVIEW_ACTIVITY, null)
        val controller = open("https://page.example/menu")
        assertEquals(WebViewActivity::class.java.name, controller.intent.component!!.className)
        // A non-null answer means the activity is declared in the manifest.
        assertNotNull(app.packageManager.resolveActivity(controller.intent, 0))

        controller.setup()
        assertEquals("https://page.example/menu", shadowOf(controller.webView).lastLoadedUrl)
        assertTrue(controller.webView.settings.javaScriptEnabled)
        assertFalse(controller.get().isFinishing)

        send(CLOSE_WEBVIEW_ACTIVITY, null)
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }

    @Test
    fun dataWaitsForThePageThenArrivesInOrderAndWaitsAgainOnceItIsDestroyed() {
        send(OPEN_WEBVIEW_ACTIVITY, "https://page.example/old")
        send(SEND_DATA_TO_JS, "show", "for the old page")
        // The data sent before this second open is not delivered to the new page, as the check
        // below shows.
        val page = open("https://page.example/new")
        send(SEND_DATA_TO_JS, "show", "a")
        send(SEND_DATA_TO_JS, "show", "b")

        page.setup()
        // Data sent before the page was created arrives once it is set up, in the order it was
        // sent.
        assertEquals(listOf(handle("a"), handle("b")), page.scripts)

        send(SEND_DATA_TO_JS, "show", "c")
        assertEquals(handle("c"), page.scripts.last())
        // Answers as the page's script would; the JSON-quoted value reaches the message's callback
        // unchanged.
        Shadow.extract<RecordingWebView>(page.webView).scripts.last().second!!.onReceiveValue("\"shown\"")
        assertEquals(listOf("\"shown\""), answers)

        page.destroy()
        send(SEND_DATA_TO_JS, "show", "d")
        // A new activity from the same intent gets only the data sent after the old one was
        // destroyed.
        val next = Robolectric.buildActivity(WebViewActivity::class.java, page.intent).setup()
        assertEquals(listOf(handle("d")), next.scripts)
        next.destroy()
    }

    @Test
    fun pageCallsARegisteredHandlerAndGetsItsAnswerUntilItIsRemoved() {
        send(REQUEST_REGISTER_BRIDGE_HANDLER, "scan", BridgeHandler { data, answer -> answer.onCallBack("scanned $data") })
        val page = open("https://page.example/scan").setup()
        // The page reaches native handlers through this interface, exposed to the page's script as
        // "BeepBridge".
        val bridge = shadowOf(page.webView).getJavascriptInterface("BeepBridge") as WebViewActivity.Bridge

        bridge.callHandler("scan", "x", "7")
        // callHandler(name, data, id) runs the handler, whose answer goes back to the page as
        // beepBridgeCallback(id, answer).
        assertEquals(listOf("beepBridgeCallback(\"7\", \"scanned x\")"), page.scripts)

        send(REMOVE_REGISTER_BRIDGE_HANDLER, "scan")
        bridge.callHandler("scan", "y", "8")
        // After removal, a call to "scan" adds no script.
        assertEquals(1, page.scripts.size)
        page.destroy()
    }
}
