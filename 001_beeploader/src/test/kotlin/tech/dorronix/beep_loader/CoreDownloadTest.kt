package tech.dorronix.beep_loader

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.link.LinkService
import tech.dorronix.beep_commons.util.Constants

@RunWith(RobolectricTestRunner::class)
class CoreDownloadTest {
    private val connector = AppConnector()
    private val client = AppClient()
    private val served = File(beepPath.parentFile, "served")
    private val bc = File(served, "bcprov.jar")

    @Before
    fun setUp() {
        newMachine()
        served.mkdirs()
        bc.writeText("bouncy castle")
    }

    private fun load() = BeepLoaderManager().loadAllService(RuntimeEnvironment.getApplication(), connector, "token",
        "distributor", "uuid", false, emptyList(), null, client)

    private fun received(what: Constants.Core) = client.received.filter { it.what == what.value }

    @Test
    fun missingCoreIsDownloadedCheckedStoredLoadedAndRegistered() {
        val core = pluginJar.copyTo(File(served, "core-1.1.0.jar"), true)
        LinkService(core, bc).use {
            load()
            await { connector.calls("core_service.started").isNotEmpty() }
            val landed = File(beepPath, core.name)
            assertArrayEquals(core.readBytes(), landed.readBytes())
            assertEquals("bouncy castle", File(beepPath, bc.name).readText())
            assertEquals(landed.path, connector.secureRetrieve("core_service"))
            assertEquals(core.name, connector.secureRetrieve("core_version"))
            assertEquals(core.name, received(Constants.Core.CORE_JAR_DOWNLOAD_DONE).single().obj1)

            // a stored core whose file is gone is fetched again
            landed.delete()
            load()
            await { connector.calls("core_service.started").size == 2 }
            assertArrayEquals(core.readBytes(), landed.readBytes())
        }
    }

    @Test
    fun coreWithTheWrongChecksumIsDeletedAndNotAnnounced() {
        val log = File(served, "loader.log").apply { delete() }
        BeepLoaderManager().setLogPath(log.path)
        val core = pluginJar.copyTo(File(served, "mismatched-core.jar"), true)
        LinkService(core, bc).use { link ->
            link.announced["java"] = "0".repeat(32)
            load()
            await { log.exists() && log.readText().contains("Wrong checksum") }
            Thread.sleep(300)
            assertFalse(File(beepPath, core.name).exists())
            assertEquals(emptyList<Any>(), received(Constants.Core.CORE_JAR_DOWNLOAD_DONE))
        }
    }
}
