// Stand-in service plug-ins: what the loader hands each one is recorded in the BeepConnector it is given, so a
// test sees every call arrive. Not the maker's plug-ins.
package standin.plugins

import tech.dorronix.beep_commons.util.BeepConnector
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.MessageProcessorCollector

/**
 * Appends each call to a list stored under "<name>.<call>" in the connector; calls made before the connector is
 * known are kept and stored once [start] gets it. [start] registers the service's processor under [name], which
 * records the messages it receives under "<name>.received".
 */
abstract class StandInService(private val name: String) {
    private var connector: BeepConnector? = null
    private val pending = ArrayList<Pair<String, Any?>>()

    @Synchronized
    protected fun record(call: String, value: Any?) {
        val store = connector
        if (store == null) {
            pending.add(call to value)
            return
        }
        synchronized(store) {
            @Suppress("UNCHECKED_CAST")
            val list = store.secureRetrieve("$name.$call") as? MutableList<Any?>
                ?: ArrayList<Any?>().also { store.secureStore("$name.$call", it) }
            list.add(value)
        }
    }

    @Synchronized
    protected fun start(collector: MessageProcessorCollector, beepConnector: BeepConnector, given: List<Any?>) {
        connector = beepConnector
        pending.forEach { record(it.first, it.second) }
        pending.clear()
        record("started", given)
        collector.addMessageProcessor(name) { record("received", it) }
    }
}
