package tech.dorronix.beep_loader.ui

import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import tech.dorronix.beep_commons.js.BridgeCallback
import tech.dorronix.beep_loader.BeepLoaderManager
import tech.dorronix.beep_loader.jsbridge.JSBridgeManager

/**
 * Shows the page at the intent's "webViewURL" in a WebView with JavaScript on.
 *
 * The page calls a native handler with `BeepBridge.callHandler(handlerName, data, callbackId)`; the answer comes
 * back as `beepBridgeCallback(callbackId, answer)`. Native code calls a page handler through [callHandler], which
 * evaluates `beepBridgeHandle(handlerName, data)` and hands its result to the callback.
 */
class WebViewActivity : Activity(), BeepLoaderManager.WebViewListener {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(Bridge(), "BeepBridge")
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("webViewURL") ?: "")
        BeepLoaderManager.getInstance().registerWebListener(this)
    }

    override fun onDestroy() {
        BeepLoaderManager.getInstance().registerWebListener(null)
        super.onDestroy()
    }

    override fun callHandler(handlerName: String, data: String, callback: BridgeCallback) {
        runOnUiThread {
            webView.evaluateJavascript("beepBridgeHandle(${JSONObject.quote(handlerName)}, ${JSONObject.quote(data)})") {
                callback.onCallBack(it)
            }
        }
    }

    override fun closeActivity() {
        runOnUiThread { finish() }
    }

    /** The object the page reaches as BeepBridge. */
    inner class Bridge {

        @JavascriptInterface
        fun callHandler(handlerName: String, data: String, callbackId: String) {
            JSBridgeManager.INSTANCE.callHandler(handlerName, data) { answer ->
                runOnUiThread {
                    webView.evaluateJavascript("beepBridgeCallback(${JSONObject.quote(callbackId)}, ${JSONObject.quote(answer)})", null)
                }
            }
        }
    }
}
