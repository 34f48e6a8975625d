/*
 * Robolectric tests of fetching the core jar when none is usable. One checks that a missing core
 * is downloaded, stored with its version, announced once and registered, and fetched again when
 * its file disappears. The other checks that a jar with a wrong checksum is deleted and never
 * announced.
 */
package tech.dorronix.beep_loader

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.dorronix.beep_commons.util.Constants

@RunWith(RobolectricTestRunner::class)
class CoreDownloadTest {
    private val connector = AppConnector()
    private val client = AppClient()

    @Before
    fun setUp() = newMachine()

    private fun load() = BeepLoaderManager().load(connector, client)

    /**
     * Keeps only the client's messages of the given kind, comparing what with the constant's
     * value.
     */
    private fun received(what: Constants.Core) = client.received.filter { it.what == what.value }

    @Test
    fun missingCoreIsDownloadedCheckedStoredLoadedAndRegistered() {
        linkService("core-1.1.0.jar").use {
            load()
            await { connector.calls("core_service.started").isNotEmpty() }
            val landed = File(beepPath, "core-1.1.0.jar")
            assertArrayEquals(pluginJar.readBytes(), landed.readBytes())
            // The download also places bcprov.jar beside the core, checked here by its text.
            assertEquals("bouncy castle", File(beepPath, "bcprov.jar").readText())
            assertEquals(landed.path, connector.secureRetrieve("core_service"))
            assertEquals("core-1.1.0.jar", connector.secureRetrieve("core_version"))
            assertEquals("core-1.1.0.jar", received(Constants.Core.CORE_JAR_DOWNLOAD_DONE).single().obj1)

            // a stored core whose file is gone is fetched again
            landed.delete()
            load()
            // Two starts show that the second load registered the refetched core after the first.
            await { connector.calls("core_service.started").size == 2 }
            assertArrayEquals(pluginJar.readBytes(), landed.readBytes())
        }
    }

    @Test
    fun coreWithTheWrongChecksumIsDeletedAndNotAnnounced() {
        val log = File(served, "loader.log").apply { delete() }
        BeepLoaderManager().setLogPath(log.path)
        linkService("mismatched-core.jar").use { link ->
            link.announced["java"] = "0".repeat(32)
            load()
            await { log.exists() && log.readText().contains("Wrong checksum") }
            // The short pause gives the loader time to delete the file and send any message before
            // the absence checks run.
            Thread.sleep(300)
            assertFalse(File(beepPath, "mismatched-core.jar").exists())
            assertEquals(emptyList<Any>(), received(Constants.Core.CORE_JAR_DOWNLOAD_DONE))
        }
    }
}
