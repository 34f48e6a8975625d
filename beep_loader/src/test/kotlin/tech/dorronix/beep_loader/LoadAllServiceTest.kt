/*
 * Robolectric tests of startup when a core path is already stored. With no pending application,
 * the core is loaded from its jar on disk and registered with the ports passed to load. When the
 * intended application version differs from the stored one, only the application message reaches
 * the client and no core is loaded.
 */
package tech.dorronix.beep_loader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.dorronix.beep_commons.serial.bean.SerialPort
import tech.dorronix.beep_commons.util.Constants

@RunWith(RobolectricTestRunner::class)
class LoadAllServiceTest {
    private val connector = AppConnector()
    private val client = AppClient()
    private val ports = listOf(SerialPort())

    @Before
    fun setUp() = newMachine()

    private fun load() = BeepLoaderManager().load(connector, client, ports)

    @Test
    fun storedCoreIsLoadedFromItsJarAndRegistered() {
        val core = downloaded("core-1.jar")
        connector.secureStore("core_service", core.path)

        load()

        await { connector.calls("core_service.started").isNotEmpty() }
        val given = connector.calls("core_service.started").single() as List<*>
        // The first five recorded values must match exactly, while the sixth only has to be
        // present.
        assertEquals(listOf("uuid", "distributor", "token", false, ports), given.take(5))
        assertTrue(given[5] != null)
        // the map holds the loader's own processor, and the collector hands it on once the core adds its own
        await { connector.calls("core_service.processors").size == 2 }
        // The key set must be exactly these two, so no other processor was registered.
        assertEquals(setOf("jar_loader", "core_service"), (connector.calls("core_service.processors").last() as Map<*, *>).keys)
        assertEquals(Constants.BEEP_PATH, connector.secureRetrieve("beep_path"))
        // the provider came from the jar on disk, not from the test's class path
        assertThrows(ClassNotFoundException::class.java) { Class.forName("standin.plugins.StandInCore") }
    }

    @Test
    fun pendingApplicationGoesToTheClientAndNoCoreLoads() {
        connector.secureStore("core_service", downloaded("core-1.jar").path)
        // The stored application 1.0 differs from the intended 2.0, which is the case under test.
        connector.secureStore("application", "1.0")
        connector.secureStore("intendedAppVer", "2.0")
        connector.secureStore("intendedAppPath", "/apps/beep-2.0.apk")

        load()

        val message = client.received.single()
        assertEquals(Constants.Core.APPLICATION_DOWNLOAD_DONE.value, message.what)
        // The intended path and version arrive together as a pair in obj3.
        assertEquals(Pair("/apps/beep-2.0.apk", "2.0"), message.obj3)
        // The pause gives any core load time to start before the test checks that none did.
        Thread.sleep(500)
        assertNull(BeepLoaderManager.coreService)
    }
}
