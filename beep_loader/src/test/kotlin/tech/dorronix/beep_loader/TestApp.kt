// Test helpers: the app's side of the loader (its BeepConnector and client processor), the stand-in plug-in jar
// and a wait for work that the loader does on its pool.
package tech.dorronix.beep_loader

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import org.robolectric.RuntimeEnvironment
import standin.link.LinkService
import tech.dorronix.beep_commons.serial.bean.SerialPort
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

/** Where the link service stand-in's files and the tests' log files are kept. */
val served = File(beepPath.parentFile, "served")

/** An empty BEEP_PATH and no services loaded, as on a new machine. */
fun newMachine() {
    beepPath.deleteRecursively()
    beepPath.mkdirs()
    served.mkdirs()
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

/** loadAllService as the app calls it, with the test's connector and client. */
fun BeepLoaderManager.load(connector: AppConnector, client: AppClient, serialPorts: List<SerialPort> = emptyList(),
                           threadPool: ExecutorService? = null) =
    loadAllService(RuntimeEnvironment.getApplication(), connector, "token", "distributor", "uuid", false, serialPorts,
        threadPool, client)

/** A manager whose stored core is loaded, registered and reachable under "core_service". */
fun loadedManager(connector: AppConnector, client: AppClient, manager: BeepLoaderManager = BeepLoaderManager(),
                  threadPool: ExecutorService? = null): BeepLoaderManager {
    connector.secureStore("core_service", downloaded("core-1.jar").path)
    manager.load(connector, client, threadPool = threadPool)
    await { manager.registeredMessageProcessor.containsKey("core_service") }
    return manager
}

/** The link service stand-in serving the stand-in plug-in jar as the core [coreName], and a bouncy castle jar. */
fun linkService(coreName: String): LinkService {
    val bc = File(served, "bcprov.jar").apply { writeText("bouncy castle") }
    return LinkService(pluginJar.copyTo(File(served, coreName), true), bc)
}

/** The stand-in plug-in jar in BEEP_PATH under [name], as a download would leave it. */
fun downloaded(name: String): File = pluginJar.copyTo(File(beepPath, name), true)
