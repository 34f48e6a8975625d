/*
 * Logs every throwable that escapes a pool thread, and for a ServiceConfigurationError with a
 * known core file location queues checkCoreJar on the same pool again.
 */
package tech.dorronix.beep_loader

import java.util.ServiceConfigurationError

import tech.dorronix.beep_commons.util.Utils

internal class FactoryExceptionHandler
internal constructor(private val manager: BeepLoaderManager) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        Utils.printLog(BeepLoaderManager.TAG + ", From Thread Pool: " + e)
        if (e is ServiceConfigurationError) {
            if (manager.coreFileLocation.length > 0) {
                Utils.printLog(BeepLoaderManager.TAG + ", Is Service Configuration Error, retrying")
                // With no thread pool, nothing is queued and the error is only logged.
                manager.threadPool?.execute { manager.checkCoreJar() }
            }
        }
    }
}
