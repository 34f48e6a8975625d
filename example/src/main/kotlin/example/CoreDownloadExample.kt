// The library's example: on a machine with no core stored, loadAllService fetches the initial core from the link
// service stand-in, checks it, stores it, loads it and registers it. Run it with the README's example command.
package example

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.link.LinkService
import tech.dorronix.beep_commons.util.BeepConnector
import tech.dorronix.beep_commons.util.Constants
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_loader.BeepLoaderManager

@RunWith(RobolectricTestRunner::class)
class CoreDownloadExample {

    @Test
    fun downloadAndRegisterTheInitialCore() {
        // Emptying BEEP_PATH leaves no core stored, so the loader has to fetch one.
        val beepPath = File(Constants.BEEP_PATH).apply { deleteRecursively(); mkdirs() }
        // The link service serves this file as the bouncy castle jar and announces its MD5.
        val bouncyCastle = File(beepPath.parentFile, "bcprov.jar").apply { writeText("bouncy castle") }
        val store = ConcurrentHashMap<String, Any>()
        // Prints each store, so the run shows what the loader saves.
        val connector = object : BeepConnector {
            override fun secureStore(key: String, value: Any) {
                println("stored $key = $value")
                store[key] = value
            }

            override fun secureRetrieve(key: String): Any? = store[key]
        }
        val client = MessageProcessor { println("client got message ${it.what}: ${it.obj1}") }

        // The server is closed by use once the wait below ends.
        LinkService(File(System.getProperty("standin.plugins")), bouncyCastle).use {
            BeepLoaderManager.getInstance().loadAllService(RuntimeEnvironment.getApplication(), connector, "token",
                "distributor", "machine-1", false, emptyList(), null, client)
            val end = System.currentTimeMillis() + 30_000
            while ((store["core_service.started"] as? List<*>).isNullOrEmpty()) {
                check(System.currentTimeMillis() < end) { "the core was not registered" }
                Thread.sleep(50)
            }
        }
        // The list holds the arguments of register in the order StandInCore passes them.
        println("downloaded core registered with (uuid, distributor, token, isDebug, ports, pool): " +
                "${store["core_service.started"]}")
    }
}
