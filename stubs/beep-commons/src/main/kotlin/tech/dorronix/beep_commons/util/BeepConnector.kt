// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons.util

/** The app's secure key-value store, handed to the loader and the services. */
interface BeepConnector {
    fun secureStore(key: String, value: Any)
    fun secureRetrieve(key: String): Any?
}
