package tech.dorronix.beep_loader.jsbridge

import java.util.concurrent.ConcurrentHashMap
import tech.dorronix.beep_commons.js.BridgeCallback
import tech.dorronix.beep_commons.js.BridgeHandler
import tech.dorronix.beep_commons.util.Utils.Companion.printLog

/**
 * Keeps the native handlers that the web page may call by name.
 */
enum class JSBridgeManager {
    INSTANCE;

    private val handlers = ConcurrentHashMap<String, BridgeHandler>()

    fun registerHandler(handlerName: String, handler: BridgeHandler) {
        handlers[handlerName] = handler
    }

    fun unRegisterHandler(handlerName: String) {
        handlers.remove(handlerName)
    }

    /**
     * Runs the handler registered under [handlerName] with the page's [data]; its answer goes to [callback].
     * A call to a name with no handler is logged and dropped.
     */
    fun callHandler(handlerName: String, data: String, callback: BridgeCallback) {
        handlers[handlerName]?.handler(data, callback) ?: printLog("JSBridgeManager: No Handler For $handlerName")
    }
}
