// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons.js

/** A native handler that the web page calls by name; it answers through [callback]. */
fun interface BridgeHandler {
    fun handler(data: String, callback: BridgeCallback)
}
