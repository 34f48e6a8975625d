/*
 * When resetting the services throws, logs it and queues checkCoreJar on the pool so that loading
 * carries on. With no pool, nothing is queued.
 */
package tech.dorronix.beep_loader

import tech.dorronix.beep_commons.util.Utils

internal class ResetExceptionHandler(private val manager: BeepLoaderManager) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        Utils.printLog(BeepLoaderManager.TAG + ": Error resetting services, skipping forward")
        manager.threadPool?.execute { manager.checkCoreJar() }
    }
}
