// Test helpers: the app's side of the loader (its BeepConnector and client processor), the stand-in plug-in jar
// and a wait for work that the loader does on its pool.
package tech.dorronix.beep_loader

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import org.robolectric.RuntimeEnvironment
import tech.dorronix.beep_commons.util.BeepConnector
import tech.dorronix.beep_commons.util.Constants
import tech.dorronix.beep_commons.util.MessageBody
import tech.dorronix.beep_commons.util.MessageProcessor

class AppConnector : BeepConnector {
    val values = ConcurrentHashMap<String, Any>()

    override fun secureStore(key: String, value: Any) {
        values[key] = value
    }

    override fun secureRetrieve(key: String): Any? = values[key]

    /** What a stand-in service recorded under [key], such as "core_service.started". */
    fun calls(key: String): List<Any?> = synchronized(this) { (values[key] as? List<*>)?.toList() ?: emptyList() }
}

class AppClient : MessageProcessor {
    val received = CopyOnWriteArrayList<MessageBody>()

    override fun processMessage(messageBody: MessageBody) {
        received.add(messageBody)
    }
}

val pluginJar = File(System.getProperty("standin.plugins"))
val beepPath = File(Constants.BEEP_PATH)

/** An empty BEEP_PATH and no services loaded, as on a new machine. */
fun newMachine() {
    beepPath.deleteRecursively()
    beepPath.mkdirs()
    BeepLoaderManager.coreService = null
    BeepLoaderManager.paymentService = null
    BeepLoaderManager.machineControllerService = null
    BeepLoaderManager.webViewService = null
}

fun await(seconds: Long = 20, condition: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** A manager whose stored core is loaded, registered and reachable under "core_service". */
fun loadedManager(connector: AppConnector, client: AppClient, manager: BeepLoaderManager = BeepLoaderManager(),
                  threadPool: ExecutorService? = null): BeepLoaderManager {
    connector.secureStore("core_service", pluginJar.copyTo(File(beepPath, "core-1.jar"), true).path)
    manager.loadAllService(RuntimeEnvironment.getApplication(), connector, "token", "distributor",
        "uuid", false, emptyList(), threadPool, client)
    await { manager.registeredMessageProcessor.containsKey("core_service") }
    return manager
}

/** The stand-in plug-in jar in BEEP_PATH under [name], as a download would leave it. */
fun downloaded(name: String): File = pluginJar.copyTo(File(beepPath, name), true)
