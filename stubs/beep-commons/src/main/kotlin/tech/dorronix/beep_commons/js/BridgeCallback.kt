// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons.js

/** Takes the answer of a bridge call. */
fun interface BridgeCallback {
    fun onCallBack(data: String)
}
