/*
 * Robolectric tests that drive a loaded manager with messages sent to the jar_loader processor,
 * then check what the connector recorded, what the client received and which jar files remain on
 * disk. They cover payment, machine controller and web view jar downloads, application downloads
 * with and without a new core, forced restarts including a failing reset, logging of progress and
 * configuration errors, processors added by services, and the pool handler's refetch of a broken
 * core. Helpers at the top build messages, wait for the forward to the client and write jars that
 * only name a provider.
 */
package tech.dorronix.beep_loader

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.dorronix.beep_commons.CoreService
import tech.dorronix.beep_commons.MachineState
import tech.dorronix.beep_commons.PaymentService
import tech.dorronix.beep_commons.payment.PaymentResultListener
import tech.dorronix.beep_commons.util.BeepConnector
import tech.dorronix.beep_commons.util.Constants.Core
import tech.dorronix.beep_commons.util.MessageBody
import tech.dorronix.beep_commons.util.MessageProcessor
import tech.dorronix.beep_commons.util.MessageProcessorCollector

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val connector = AppConnector()
    private val client = AppClient()

    @Before
    fun setUp() = newMachine()

    /**
     * Every message goes through sendMessage under jar_loader, so it reaches the loader's own
     * processor. The service argument fills the body's service field, which stays null unless
     * given.
     */
    private fun BeepLoaderManager.send(what: Core, obj1: Any? = null, obj2: Any? = null, service: String? = null) =
        sendMessage("jar_loader", MessageBody(what.value, obj1, obj2, service = service))

    /** Sends [jar]'s download-done message and waits until the loader has set its services up and passed it on. */
    private fun BeepLoaderManager.loadJar(what: Core, jar: File) {
        // Only the file name is sent, because the loader joins it to beep_path itself.
        send(what, jar.name)
        // Forwarding to the client is the loader's last step after handling, so seeing the message
        // here means the service has been set up.
        await { client.received.any { it.what == what.value } }
    }

    /** A jar in BEEP_PATH that holds only a META-INF/services entry naming [provider] for [service]. */
    private fun jarNaming(name: String, service: Class<*>, provider: String): File = File(beepPath, name).also { jar ->
        ZipOutputStream(jar.outputStream()).use {
            // The entry is named after the service interface's full class name, which is where a
            // service loader looks for providers. The jar holds no class file.
            it.putNextEntry(ZipEntry("META-INF/services/${service.name}"))
            it.write("$provider\n".toByteArray())
        }
    }

    /**
     * Takes the last processor map recorded for the service, which is the one it holds now.
     */
    private fun processors(service: String) = connector.calls("$service.processors").last() as Map<*, *>

    @Test
    fun paymentJarIsStoredLoadedAndHandedListenerStateProcessorsThenStarted() {
        val manager = loadedManager(connector, client)
        val listener = object : PaymentResultListener {}
        // The listener and machine state are set before the jar loads, so the loader has to pass
        // them to the new service when it starts it.
        manager.addPaymentListener(listener)
        manager.updateMachineState(MachineState.IDLE, "ready", "door" to "closed")
        val old = downloaded("payment-1.jar")
        // A different payment jar is already stored, so loading the new one must delete the old
        // file.
        connector.secureStore("payment_service", old.path)

        manager.loadJar(Core.PAYMENT_JAR_DOWNLOAD_DONE, downloaded("payment-2.jar"))

        assertEquals(1, connector.calls("payment_service.started").size)
        assertEquals(File(beepPath, "payment-2.jar").path, connector.secureRetrieve("payment_service"))
        assertEquals("payment-2.jar", connector.secureRetrieve("payment_version"))
        assertFalse(old.exists())
        assertEquals(listOf(listener), connector.calls("payment_service.listener"))
        assertEquals(listOf(listOf(MachineState.IDLE, "ready", listOf("door" to "closed"))),
            connector.calls("payment_service.state"))
        assertTrue(processors("payment_service").containsKey("jar_loader"))

        // later calls reach the loaded service
        val next = object : PaymentResultListener {}
        manager.addPaymentListener(next)
        // No state code is given here, so an empty list is expected.
        manager.updateMachineState(MachineState.BUSY, "vending")
        assertEquals(next, connector.calls("payment_service.listener").last())
        assertEquals(listOf(MachineState.BUSY, "vending", emptyList<Any>()), connector.calls("payment_service.state").last())
    }

    @Test
    fun machineControllerAndWebViewLoadThenMessagesGoToTheWebViewAndItsEchoesToTheClient() {
        val manager = loadedManager(connector, client)
        // The web view jar is only placed on disk here. The message below loads it.
        downloaded("webview-1.jar")

        manager.loadJar(Core.MACHINE_CONTROLLER_JAR_DOWNLOAD_DONE, downloaded("machine-1.jar"))
        assertEquals(1, connector.calls("machine_controller_service.started").size)
        assertEquals(File(beepPath, "machine-1.jar").path, connector.secureRetrieve("machine_controller_service"))
        assertEquals("machine-1.jar", connector.secureRetrieve("machine_controller_version"))
        assertTrue(processors("machine_controller_service").containsKey("jar_loader"))

        manager.send(Core.WEBVIEW_JAR_DOWNLOAD_DONE, "webview-1.jar")
        // A loaded web view registers its processor under webview_service, which is the condition
        // this wait checks.
        await { manager.registeredMessageProcessor.containsKey("webview_service") }
        assertEquals(File(beepPath, "webview-1.jar").path, connector.secureRetrieve("webview_service"))
        assertEquals("webview-1.jar", connector.secureRetrieve("webview_version"))

        val toWebView = { connector.calls("webview_service.received").count { (it as MessageBody).obj1 == "payment-3.jar" } }
        // Once the web view is loaded, this downloading message reaches the web view service,
        // counted by its obj1.
        manager.send(Core.JAR_DOWNLOADING, "payment-3.jar")
        await { toWebView() == 1 }

        // Addressed to webview_service, this message still reaches the client, yet no payment jar
        // is stored and the web view count stays at one.
        manager.send(Core.PAYMENT_JAR_DOWNLOAD_DONE, "payment-3.jar", service = "webview_service")
        await { client.received.any { it.what == Core.PAYMENT_JAR_DOWNLOAD_DONE.value } }
        // The earlier downloading message went to the web view rather than to the client.
        assertTrue(client.received.none { it.what == Core.JAR_DOWNLOADING.value && it.obj1 == "payment-3.jar" })
        assertNull(connector.secureRetrieve("payment_service"))
        assertEquals(1, toWebView())
    }

    @Test
    fun applicationDownloadStoresTheIntendedAppAndAnyNewCore() {
        val manager = loadedManager(connector, client)
        val oldCore = File(beepPath, "core-1.jar")

        // Without obj2, the stored core and its file stay untouched.
        manager.send(Core.APPLICATION_DOWNLOAD_DONE, "/apps/beep-2.apk" to "2.0")
        await { connector.secureRetrieve("intendedAppVer") == "2.0" }
        assertEquals("/apps/beep-2.apk", connector.secureRetrieve("intendedAppPath"))
        assertEquals(oldCore.path, connector.secureRetrieve("core_service"))
        assertTrue(oldCore.exists())

        // With obj2 naming core-3.jar, the new path is stored and the old core file at a different
        // path is deleted.
        manager.send(Core.APPLICATION_DOWNLOAD_DONE, "/apps/beep-3.apk" to "3.0", "core-3.jar")
        await { connector.secureRetrieve("core_version") == "core-3.jar" }
        assertEquals("3.0", connector.secureRetrieve("intendedAppVer"))
        assertEquals(File(beepPath, "core-3.jar").path, connector.secureRetrieve("core_service"))
        assertFalse(oldCore.exists())
    }

    @Test
    fun forceRestartAfterANewCoreResetsEveryServiceAndRegistersTheNewCore() {
        val manager = loadedManager(connector, client)
        manager.loadJar(Core.PAYMENT_JAR_DOWNLOAD_DONE, downloaded("payment-1.jar"))
        val oldCore = File(beepPath, "core-1.jar")
        val newCore = downloaded("core-2.jar")
        manager.send(Core.APPLICATION_DOWNLOAD_DONE, "/apps/beep-2.apk" to "2.0", newCore.name)
        // The old file disappearing shows that the new core path was stored before the restart.
        await { !oldCore.exists() }

        // FORCE_RESTART resets the services and then starts the core check again after a delay,
        // which registers the core a second time.
        manager.send(Core.FORCE_RESTART)

        await { connector.calls("core_service.started").size == 2 }
        assertTrue(connector.calls("core_service.reset").isNotEmpty())
        // The restart resets the payment service exactly once.
        assertEquals(1, connector.calls("payment_service.reset").size)
        assertEquals(newCore.path, connector.secureRetrieve("core_service"))
        assertFalse(oldCore.exists())
    }

    @Test
    fun aServiceThatFailsToResetIsSkippedAndTheCoreRegistersAgain() {
        val manager = loadedManager(connector, client)
        val log = File(served, "reset.log").apply { delete() }
        manager.setLogPath(log.path)
        // The payment jar names FailingReset, whose reset throws, so the reset during the restart
        // fails.
        manager.loadJar(Core.PAYMENT_JAR_DOWNLOAD_DONE,
            jarNaming("failing-payment.jar", PaymentService::class.java, FailingReset::class.java.name))

        manager.send(Core.FORCE_RESTART)

        await { connector.calls("core_service.started").size == 2 }
        // This log line comes from ResetExceptionHandler, which queues the core check so that
        // registration still happens.
        assertTrue(log.readText().contains("Error resetting services, skipping forward"))
    }

    @Test
    fun progressAndConfigurationErrorsAreLoggedAndPassedToTheClientSetLater() {
        val manager = loadedManager(connector, client)
        val log = File(served, "messages.log").apply { delete() }
        manager.setLogPath(log.path)
        val later = AppClient()
        // The client set after loading replaces the first one, so only the later client receives
        // these messages.
        manager.setClientMessageProcessor(later)

        manager.send(Core.JAR_DOWNLOADING, "payment-3.jar")
        manager.send(Core.DEVICE_CONFIGURATION_ERROR, "no serial port")

        await { later.received.size == 2 }
        assertEquals(setOf(Core.JAR_DOWNLOADING.value, Core.DEVICE_CONFIGURATION_ERROR.value),
            later.received.map { it.what }.toSet())
        assertTrue(client.received.none { it.what == Core.DEVICE_CONFIGURATION_ERROR.value })
        val lines = log.readText()
        assertTrue(lines.contains("Downloading jar: payment-3.jar"))
        // The configuration error text is logged after the tag and a colon.
        assertTrue(lines.contains(": no serial port"))
    }

    @Test
    fun processorsAddedByServicesAreReachableAndHandedToEveryService() {
        val manager = loadedManager(connector, client)
        manager.loadJar(Core.PAYMENT_JAR_DOWNLOAD_DONE, downloaded("payment-1.jar"))

        // the core got the map once when loaded, once after adding its own processor, once after the payment's
        await { connector.calls("core_service.processors").size == 3 }
        await { connector.calls("payment_service.processors").size == 2 }
        assertTrue(processors("core_service").containsKey("payment_service"))

        manager.sendMessage("payment_service", MessageBody(7, "hello"))
        // A message for a tag with no processor is dropped, so only hello arrives.
        manager.sendMessage("nobody", MessageBody(7, "dropped"))

        await { connector.calls("payment_service.received").isNotEmpty() }
        assertEquals("hello", (connector.calls("payment_service.received").single() as MessageBody).obj1)
    }

    @Test
    fun poolHandlerRefetchesACoreThatFailsToLoadAndRecordsOtherFailures() {
        // The jar names a provider class that does not exist, so iterating its loader throws a
        // ServiceConfigurationError.
        val broken = jarNaming("broken-core.jar", CoreService::class.java, "standin.plugins.Missing")
        val log = File(served, "pool.log").apply { delete() }
        connector.secureStore("core_service", broken.path)
        val manager = BeepLoaderManager()
        manager.setLogPath(log.path)

        linkService("core-1.1.0.jar").use {
            manager.load(connector, client)
            // The longer wait allows for the pool handler's ten second pause before it deletes the
            // broken file and fetches the linked core.
            await(40) { connector.calls("core_service.started").isNotEmpty() }
        }
        assertFalse(broken.exists())
        assertEquals(File(beepPath, "core-1.1.0.jar").path, connector.secureRetrieve("core_service"))

        // A number in place of a jar name makes the handling fail. That failure is not a
        // ServiceConfigurationError, so the pool handler records it as a crash instead of
        // retrying.
        manager.send(Core.PAYMENT_JAR_DOWNLOAD_DONE, 42)
        await { log.readText().contains("Crash on") }
    }
}

/** A payment service whose reset fails, loaded from a jar that only names it. */
class FailingReset : PaymentService {
    override fun addPaymentListener(listener: PaymentResultListener?) {}
    override fun updateMachineState(machineState: MachineState, description: String,
                                    vararg stateCode: Pair<String, String>) {}
    override fun setMessageProcessor(messageProcessors: Map<String, MessageProcessor>) {}
    override fun initPaymentService(collector: MessageProcessorCollector, beepConnector: BeepConnector, isDebug: Boolean,
                                    threadPool: ExecutorService?) {}
    /**
     * Every other member does nothing. Only reset throws, which is all the restart test needs.
     */
    override fun reset() = throw IllegalStateException("reset failed")
}
